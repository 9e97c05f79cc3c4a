/*
 * Declares the app's custom permission name as a constant for use in code.
 */
package com.draratro.psexp2016;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.draratro.psexp2016.permission.C2D_MESSAGE";
	}
}
