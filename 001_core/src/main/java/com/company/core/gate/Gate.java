/*
 * Operations of a REST gate whose responses carry items of type T.
 */
package com.company.core.gate;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.process.ProcessHolder;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;

public interface Gate<T> {
    /**
     * A paged iterator over the collection the criteria name.
     */
    IteratorGate<T> bind(GateCriteria criteria);

    /**
     * The first page of the collection.
     */
    List<T> list(GateCriteria criteria);

    T obtain(GateCriteria criteria);

    default T get(GateCriteria criteria) {
        return obtain(criteria);
    }

    /**
     * The item fetched later (in a batch); the holder gives it when ready.
     */
    @SuppressWarnings("rawtypes")
    ProcessHolder<Pair<GateCriteria, SessionFactory>, T> getHolder(GateCriteria criteria);

    <E> ResponseEntity<E> get(GateCriteria criteria, ParameterizedTypeReference<E> typeReference);

    T create(GateCriteria criteria);

    void update(GateCriteria criteria);

    boolean remove(GateCriteria criteria);
}
