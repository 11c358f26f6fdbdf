/*
 * Immutable pair of long counts, one for items and one for attachments, fixed at construction and
 * exposed through getters, a summed total and a readable string form.
 */
package com.company.office365.outlook.dao.model;

/**
 * Item and attachment counts of alive items.
 */
public final class AliveItemCounts {

    private final long itemCount;
    private final long attachmentCount;

    public AliveItemCounts(long itemCount, long attachmentCount) {
        this.itemCount = itemCount;
        this.attachmentCount = attachmentCount;
    }

    /**
     * Get available item count.
     *
     * @return item count.
     */
    public long getItemCount() {
        return itemCount;
    }

    /**
     * Get available attachment count.
     *
     * @return attachment count.
     */
    public long getAttachmentCount() {
        return attachmentCount;
    }

    /**
     * Plain long addition with no overflow check, so items 10 and attachments 3 give 13.
     */
    public long getTotalCount() {
        return itemCount + attachmentCount;
    }

    @Override
    public String toString() {
        return "AliveItemCounts{" +
                "items=" + itemCount + "," +
                " attachments=" + attachmentCount + "" +
                "}";
    }
}
