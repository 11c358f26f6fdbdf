/*
 * Graph attachment; @odata.type tells file, item and reference attachments apart. A file
 * attachment carries its bytes Base64-encoded in contentBytes, an item attachment its item, a
 * reference attachment its source URL, provider and permission. Graph's contentType string is held
 * as a MediaType. rawContent holds bytes too large to keep encoded and is never written to JSON.
 *
 * @param <T> type of the attached item of an item attachment.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;

@Getter
@Setter
public class Attachment<T> extends BaseResponse {
    @JsonProperty("@odata.type")
    private String type;
    private String name;
    private Long size;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private String contentType;
    private String contentId;
    @JsonProperty("isInline")
    private boolean inline;
    private Timestamp lastModifiedDateTime;
    private String contentBytes;
    @JsonIgnore
    private byte[] rawContent;
    private String sourceUrl;
    private ReferenceAttachmentProvider providerType;
    private ReferenceAttachmentPermission permission;
    private T item;

    @JsonProperty("contentType")
    public String getContentType() {
        return contentType;
    }

    @JsonProperty("contentType")
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * The content type as a MediaType; null when it is absent or cannot be parsed.
     */
    @JsonIgnore
    public MediaType getMediaType() {
        if (Objects.isNull(contentType)) {
            return null;
        }
        try {
            return MediaType.parseMediaType(contentType);
        } catch (InvalidMediaTypeException ex) {
            return null;
        }
    }

    @JsonIgnore
    public void setMediaType(MediaType mediaType) {
        this.contentType = Objects.isNull(mediaType) ? null : mediaType.toString();
    }
}
