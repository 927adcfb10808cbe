package com.teltetro.android.bo;

import java.util.Date;

/**
 * Interface for a content with a date
 */
public interface Dated {

    /**
     * Date attached to the content. For a comment, this is its posting time.
     */
    Date getDate();
}
