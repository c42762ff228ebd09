/*
 * A Vector that implements Parcelable. writeToParcel writes nothing and the Parcel constructor
 * reads nothing, so a parcelled instance arrives as an empty vector.
 */
package com.telverel.wifidocutil;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Vector;

public class Cus_Vector<E> extends Vector<E> implements Parcelable {
	 
	  public Cus_Vector(Parcel in) 
	  { 
	  } 

	  public Cus_Vector( )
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
	  public static final Creator<Cus_Vector> CREATOR = new Creator<Cus_Vector>()
	  {
	      public Cus_Vector createFromParcel(Parcel in) 
	      {
	          return new Cus_Vector(in);
	      }

	      public Cus_Vector[] newArray(int size) 
	      {
	          return new Cus_Vector[size];
	      }
	  };
	  
	}
