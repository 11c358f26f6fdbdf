/*
 * One detail of a warning: the item it is about, where it was met, when, and the error.
 */
package com.ralvidex.nbr.controller.data;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

import java.io.Serial;
import java.io.Serializable;

@Getter
@Setter
@Accessors(chain = true)
public class ExtendedInfo implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    private String internalId;
    private String systemErrorCode;
    private String sourceObject;
    private String errorDescription;
    private String location;
    private DateTime dateTime;
}
