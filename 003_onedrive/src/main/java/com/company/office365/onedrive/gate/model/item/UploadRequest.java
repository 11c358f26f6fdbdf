/*
 * Wraps the item description in the single "item" field that the body of an upload session request
 * needs.
 */
package com.company.office365.onedrive.gate.model.item;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of createUploadSession: {"item": {...}}.
 */
@Getter
@Setter
public class UploadRequest implements Serializable {

    private static final long serialVersionUID = -2051954327826133164L;

    private UploadItemRequest item;
}
