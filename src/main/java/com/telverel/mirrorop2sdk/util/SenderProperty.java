/*
 * Adds nothing to CommonProperty; it is the argument type of SetSenderProperty.
 */
package com.telverel.mirrorop2sdk.util;

public class SenderProperty extends CommonProperty {
}
