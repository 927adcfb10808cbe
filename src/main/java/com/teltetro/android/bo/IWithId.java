package com.teltetro.android.bo;

/**
 * Interface for a content with a unique "long" identifier
 */
public interface IWithId {

    /**
     * Technical identifier of object
     */
    long getId();
}
