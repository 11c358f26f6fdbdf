/*
 * Extends the base Gate with Office 365 operations: a paged listing that hands each page to one
 * consumer and inaccessible items to another, a batch entry point, and a raw typed GET. Listing
 * comes in two forms. listHolder returns a holder at once, and list is just listHolder followed
 * straight away by getResult on that holder. A caller that wants to keep working while later pages
 * arrive should use listHolder and take the result itself.
 */
package com.company.office365.outlook.gate;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.gate.Gate;
import com.company.core.process.ProcessHolder;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.gate.model.ResponseBody;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;

/**
 * Office 365 specific gate.
 *
 * @param <T> response content type.
 */
public interface Office365Gate<T> extends Gate<T> {
    /**
     * Method which will return promise after first batch response. Then full list obtaining will be after promise return.
     *
     * @param criteria          gate criteria for last result page.
     * @param consumer          consumer used to get splitted on 1 page result.
     * @param skipItemConsumer  consume object which has inaccessible items.
     * @return result promise.
     */
    ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<T>>> listHolder(GateCriteria criteria, Consumer<ResponseBody<List<T>>> consumer, Consumer<SkipItem> skipItemConsumer);

    /**
     * Get list of entities.
     * It can return only part of them if result is BIG and real result will be fulfilled using listHolder().
     * The specified consumer will be invoked just after first response, others consumers after next response,
     * then returned entity will be promise which can be used to get the final result.
     *
     * @param criteria          gate criteria for request.
     * @param consumer          consumer used to get splitted  on 1 page result.
     * @param skipItemConsumer  consume object which has inaccessible items.
     * @return response body.
     */
    default ResponseBody<List<T>> list(GateCriteria criteria, Consumer<ResponseBody<List<T>>> consumer, Consumer<SkipItem> skipItemConsumer) {
        // Passes the same consumers on, so pages still reach consumer as they come; the returned
        // body is whatever the holder's getResult yields, and no merging happens here.
        return listHolder(criteria, consumer, skipItemConsumer).getResult();
    }

    /**
     * Method used to fetch many object using less request but in one certain gate. So data fetch/convert/consume process
     * can be done in the same thread more robust then create multiple gate for many objects.
     * This method is not used to return collection of entities because result may be BIG so only stream is available here.
     *
     * @param criteria common criteria, for all whole batch.
     * @param <R>      result Collection type returned from sub-requests.
     * @return gate handler.
     */
    <R> BatchGate<R> batch(GateCriteria criteria);

    /**
     * Low level API used to exectute basic request.
     *
     * @param criteria     gate criteria for request.
     * @param responseType generic response type.
     * @param <E>          response entity type.
     * @return response entity.
     */
    <E> ResponseEntity<E> get(GateCriteria criteria, ParameterizedTypeReference<E> responseType, boolean oauth);
}
