package com.drasator.apps.radio;

/**
 * Pojo Object for Genre Table
 * 
 *
 */
public class Genre implements Cloneable {


	/** Genre Id (PK) */
	public Long genreId;
	/** Genre Name */
	public String name;
	/** Genre Order */
	public Integer order;
	
	/**
	 * Shallow copy. The Long, String and Integer fields are immutable, so nothing mutable is
	 * shared.
	 */
	@Override
	/**
	 * Creates and returns a copy of this <code>Object</code>.
	 * @return a copy of this instance.
	 */
	public Genre clone() {
		Genre genre = null;
		try {
			genre = (Genre) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}	    
	    return genre;
	}

	
}
