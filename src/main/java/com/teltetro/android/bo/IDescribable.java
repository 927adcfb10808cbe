package com.teltetro.android.bo;

import java.io.Serializable;

/**
 * Interface for any content which is with an identifier, an optional name and optional description,
 * and easy to appendId/personalize URI.<br/>
 * Exemple of json description :
 * <ul>
 * <li>/channel/[id] : {"groupId":3,
 * "description":"describe...","name":"name",
 * "channelId":1677,"nature":"rush"}</li>
 * <li>/emission/[id] : {"groupId":2
 * "description":"describe emission 3.",
 * "name":"Emission n°3","emissionId":1855}</li>
 * <li>/group/[id] : {"groupId":1,
 * "description":"private group 3."
 * ,"name":"name 3"}</li>
 * <li>/person/[id] : {"personId":1306,"groupId":2,
 * "universeId":1,"firstname":"firstname 1306","lastname":"lastname 1306"}</li>
 * <li>/universe/[id] : {"groupId":2
 * ,"description":"description 3 name","name":"universe 3 no pub"
 * ,"adId":0,"displayValue":"0","isclosed":0}</li>
 * </ul>
 */
public interface IDescribable extends Serializable, IWithId {
    /**
     * Free text shown with the name. The parsers in this package return an empty string, not null,
     * when it is absent from the JSON.
     */
    String getDescription();

    /**
     * Named identifier of content (without description)
     */
    @Override
    long getId();

    /**
     * Name of content : can be displayed as a title
     */
    String getName();
}
