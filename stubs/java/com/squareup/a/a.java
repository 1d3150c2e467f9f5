package com.squareup.a;

/** Stand-in for a library class that no registry serves under this name: AndromoApplication reads
 *  its one shared instance and nothing more. */
public class a {
	public static a a = new a();
}
