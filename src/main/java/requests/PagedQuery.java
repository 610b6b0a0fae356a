/*
 * Extends BaseQuery's JSON with sort, page and per_page; sort starts as "newest", and page and
 * perPage stay 0 until their setters run.
 */
package requests;

import java.util.Map;

import kotlinx.serialization.json.JsonObject;

import collections.Lists;

import rs.core.json.JsonUtils;

public final class PagedQuery extends BaseQuery {
    private String sort;
    private int page;
    private int perPage;

    public PagedQuery() {
        this.sort = "newest";
    }

    @Override
    public JsonObject toJsonObject() {
        // Works on a mutable map copy of the parent JSON, then wraps the finished map in a new
        // JsonObject.
        Map attrs = Lists.toMutableMap(super.toJsonObject());
        JsonUtils.putString(attrs, "sort", this.sort);
        JsonUtils.putInt(attrs, "page", this.page);
        JsonUtils.putInt(attrs, "per_page", this.perPage);
        return new JsonObject(attrs);
    }

    public final void setPage(int value) {
        this.page = value;
    }

    public final void setPerPage(int value) {
        this.perPage = value;
    }

    public final void setSort(String value) {
        this.sort = value;
    }
}
