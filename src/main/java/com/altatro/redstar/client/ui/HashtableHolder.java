/*
 * Each construction allocates a raw Hashtable with initial capacity five, held only in a local
 * variable.
 */
package com.altatro.redstar.client.ui;

import java.util.Hashtable;

public final class HashtableHolder
{
    public HashtableHolder(int size, int initSize)
    {
    	@SuppressWarnings("rawtypes")
		Hashtable hash = new Hashtable(5);
    }
}
