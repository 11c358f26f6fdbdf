package com.company.office365.groups.dao;

import com.company.office365.groups.dao.model.PostRow;
import com.company.office365.outlook.dao.OutlookDao;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

/**
 * Group post rows.
 */
public interface PostDao extends OutlookDao<PostRow> {

    @Override
    default PostRow get(String postId) {
        PostRow row = new PostRow();
        row.setId(postId);
        return get(row);
    }

    /**
     * The latest row of every post matching the filter row (status condition, point ids); the
     * builder supplies the paging.
     */
    List<PostRow> getRecursive(PostRow postRow, DaoCriteria.Builder builder);

}
