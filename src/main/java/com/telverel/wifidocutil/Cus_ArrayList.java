/*
 * An ArrayList that implements Parcelable. writeToParcel writes nothing and the Parcel constructor
 * reads nothing, so a parcelled instance arrives as an empty list.
 */
package com.telverel.wifidocutil;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Cus_ArrayList<E> extends ArrayList<E> implements Parcelable {

	  public Cus_ArrayList(Parcel in) 
	  { 
	  } 

	  public Cus_ArrayList( )
	  { 
	  }

	  @Override
	  public int describeContents() 
	  { 
	      return 0;
	  } 

	  public void writeToParcel(Parcel dest, int flags)

	  { 
	  } 

	  /**
	   * Android looks up this static field to rebuild instances from a Parcel; both factory
	   * methods build empty objects.
	   */
	  public static final Creator<Cus_ArrayList> CREATOR = new Creator<Cus_ArrayList>()
	  {
	      public Cus_ArrayList createFromParcel(Parcel in) 
	      {
	          return new Cus_ArrayList(in);
	      }

	      public Cus_ArrayList[] newArray(int size) 
	      {
	          return new Cus_ArrayList[size];
	      }
	  };
	  
	}
