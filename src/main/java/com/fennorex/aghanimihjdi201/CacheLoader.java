package com.fennorex.aghanimihjdi201;

/** <p>The type of the screens' pending-load field, which is only ever set to null. */
interface CacheLoader {
}
