/*
 * Declares the start, finish and save steps of one annotation session.
 */
package com.telverel.annotation;

public interface IAnnotation {
	
	public abstract void startAnnotation();
	
	public abstract void finishAnnotation(boolean isClearDrawingView);
	
	public abstract void saveAnnotation();
	
}
