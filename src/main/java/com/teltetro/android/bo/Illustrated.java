package com.teltetro.android.bo;

/**
 * Interface for a content with an URL on the API
 */
public interface Illustrated {

    /**
     * Add section on URL for technical usage
     */
    StringBuilder appendUrlPostFix(StringBuilder sb);

}
