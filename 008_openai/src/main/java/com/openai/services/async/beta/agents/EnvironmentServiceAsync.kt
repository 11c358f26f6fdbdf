package com.openai.services.async.beta.agents

import com.openai.core.ClientOptions
import com.openai.core.RequestOptions
import com.openai.core.http.HttpResponseFor
import com.openai.models.beta.agents.environments.EnvironmentCreateParams
import com.openai.models.beta.agents.environments.EnvironmentInfo
import com.openai.models.beta.agents.environments.EnvironmentListPageAsync
import com.openai.models.beta.agents.environments.EnvironmentListParams
import com.openai.models.beta.agents.environments.EnvironmentRetrieveParams
import com.openai.services.async.beta.agents.environments.FileServiceAsync
import com.openai.services.async.beta.agents.environments.TemplateServiceAsync
import java.util.concurrent.CompletableFuture
import java.util.function.Consumer

/**
 * Only withRawResponse, withOptions and the create, retrieve and list overloads taking params plus
 * requestOptions lack bodies. Every other overload forwards to one of those, filling gaps with
 * RequestOptions.none() or the params type's none(). An implementation only needs to supply those
 * members, and behavior changes belong there so all overloads stay consistent. Overloads taking
 * environmentId pass params.toBuilder().environmentId(environmentId) onward, so the id argument is
 * the one the request carries, in place of any id already set on params. files() and templates()
 * have bodies but throw unless overridden. The nested WithRawResponse uses the same forwarding
 * scheme and returns HttpResponseFor wrappers.
 */
interface EnvironmentServiceAsync {

  /**
   * Returns a view of this service that provides access to raw HTTP responses for each method.
   */
  fun withRawResponse(): WithRawResponse

  /**
   * Returns a view of this service with the given option modifications applied.
   *
   * The original service is not modified.
   */
  fun withOptions(modifier: Consumer<ClientOptions.Builder>): EnvironmentServiceAsync

  /**
   * The default throws UnsupportedOperationException. A missing override therefore fails at
   * runtime, not at compile time, and implementations exposing files must override this.
   */
  fun files(): FileServiceAsync = throw UnsupportedOperationException("Subservice is not supported by this implementation")

  /**
   * Same rule as files(): this throws unless overridden to return the templates subservice.
   */
  fun templates(): TemplateServiceAsync = throw UnsupportedOperationException("Subservice is not supported by this implementation")

  /** Create environment */
  fun create(params: EnvironmentCreateParams): CompletableFuture<EnvironmentInfo> =
    create(params, RequestOptions.none())

  /** @see create */
  fun create(
    params: EnvironmentCreateParams,
    requestOptions: RequestOptions = RequestOptions.none(),
  ): CompletableFuture<EnvironmentInfo>

  /** Get environment */
  fun retrieve(environmentId: String): CompletableFuture<EnvironmentInfo> =
    retrieve(environmentId, EnvironmentRetrieveParams.none())

  /** @see retrieve */
  fun retrieve(
    environmentId: String,
    params: EnvironmentRetrieveParams = EnvironmentRetrieveParams.none(),
    requestOptions: RequestOptions = RequestOptions.none(),
  ): CompletableFuture<EnvironmentInfo> =
    retrieve(params.toBuilder().environmentId(environmentId).build(), requestOptions)

  /** @see retrieve */
  fun retrieve(
    environmentId: String,
    params: EnvironmentRetrieveParams = EnvironmentRetrieveParams.none(),
  ): CompletableFuture<EnvironmentInfo> = retrieve(environmentId, params, RequestOptions.none())

  /** @see retrieve */
  fun retrieve(
    params: EnvironmentRetrieveParams,
    requestOptions: RequestOptions = RequestOptions.none(),
  ): CompletableFuture<EnvironmentInfo>

  /** @see retrieve */
  fun retrieve(params: EnvironmentRetrieveParams): CompletableFuture<EnvironmentInfo> =
    retrieve(params, RequestOptions.none())

  /** @see retrieve */
  fun retrieve(
    environmentId: String,
    requestOptions: RequestOptions,
  ): CompletableFuture<EnvironmentInfo> =
    retrieve(environmentId, EnvironmentRetrieveParams.none(), requestOptions)

  /** List environments */
  fun list(): CompletableFuture<EnvironmentListPageAsync> = list(EnvironmentListParams.none())

  /** @see list */
  fun list(
    params: EnvironmentListParams = EnvironmentListParams.none(),
    requestOptions: RequestOptions = RequestOptions.none(),
  ): CompletableFuture<EnvironmentListPageAsync>

  /** @see list */
  fun list(
    params: EnvironmentListParams = EnvironmentListParams.none()
  ): CompletableFuture<EnvironmentListPageAsync> = list(params, RequestOptions.none())

  /** @see list */
  fun list(requestOptions: RequestOptions): CompletableFuture<EnvironmentListPageAsync> =
    list(EnvironmentListParams.none(), requestOptions)

  /**
   * A view of [EnvironmentServiceAsync] that provides access to raw HTTP responses for each
   * method.
   */
  interface WithRawResponse {

    /**
     * Returns a view of this service with the given option modifications applied.
     *
     * The original service is not modified.
     */
    fun withOptions(modifier: Consumer<ClientOptions.Builder>): WithRawResponse

    // The raw-response counterpart of files() throws UnsupportedOperationException unless
    // overridden. Overriding the outer files() does not change this default.
    fun files(): FileServiceAsync.WithRawResponse = throw UnsupportedOperationException("Subservice is not supported by this implementation")

    // This throws unless overridden, independently of the outer templates(). Both must be
    // overridden for the two views to expose the subservice.
    fun templates(): TemplateServiceAsync.WithRawResponse = throw UnsupportedOperationException("Subservice is not supported by this implementation")

    /**
     * Returns a raw HTTP response, but is otherwise the same as
     * [EnvironmentServiceAsync.create].
     */
    fun create(
      params: EnvironmentCreateParams
    ): CompletableFuture<HttpResponseFor<EnvironmentInfo>> =
      create(params, RequestOptions.none())

    /** @see create */
    fun create(
      params: EnvironmentCreateParams,
      requestOptions: RequestOptions = RequestOptions.none(),
    ): CompletableFuture<HttpResponseFor<EnvironmentInfo>>

    /**
     * Returns a raw HTTP response, but is otherwise the same as
     * [EnvironmentServiceAsync.retrieve].
     */
    fun retrieve(environmentId: String): CompletableFuture<HttpResponseFor<EnvironmentInfo>> =
      retrieve(environmentId, EnvironmentRetrieveParams.none())

    /** @see retrieve */
    fun retrieve(
      environmentId: String,
      params: EnvironmentRetrieveParams = EnvironmentRetrieveParams.none(),
      requestOptions: RequestOptions = RequestOptions.none(),
    ): CompletableFuture<HttpResponseFor<EnvironmentInfo>> =
      retrieve(params.toBuilder().environmentId(environmentId).build(), requestOptions)

    /** @see retrieve */
    fun retrieve(
      environmentId: String,
      params: EnvironmentRetrieveParams = EnvironmentRetrieveParams.none(),
    ): CompletableFuture<HttpResponseFor<EnvironmentInfo>> =
      retrieve(environmentId, params, RequestOptions.none())

    /**
     * Returns a raw HTTP response, but is otherwise the same as
     * [EnvironmentServiceAsync.retrieve].
     */
    fun retrieve(
      params: EnvironmentRetrieveParams,
      requestOptions: RequestOptions = RequestOptions.none(),
    ): CompletableFuture<HttpResponseFor<EnvironmentInfo>>

    /** @see retrieve */
    fun retrieve(
      params: EnvironmentRetrieveParams
    ): CompletableFuture<HttpResponseFor<EnvironmentInfo>> =
      retrieve(params, RequestOptions.none())

    /** @see retrieve */
    fun retrieve(
      environmentId: String,
      requestOptions: RequestOptions,
    ): CompletableFuture<HttpResponseFor<EnvironmentInfo>> =
      retrieve(environmentId, EnvironmentRetrieveParams.none(), requestOptions)

    /**
     * Returns a raw HTTP response, but is otherwise the same as
     * [EnvironmentServiceAsync.list].
     */
    fun list(): CompletableFuture<HttpResponseFor<EnvironmentListPageAsync>> =
      list(EnvironmentListParams.none())

    /** @see list */
    fun list(
      params: EnvironmentListParams = EnvironmentListParams.none(),
      requestOptions: RequestOptions = RequestOptions.none(),
    ): CompletableFuture<HttpResponseFor<EnvironmentListPageAsync>>

    /** @see list */
    fun list(
      params: EnvironmentListParams = EnvironmentListParams.none()
    ): CompletableFuture<HttpResponseFor<EnvironmentListPageAsync>> =
      list(params, RequestOptions.none())

    /** @see list */
    fun list(
      requestOptions: RequestOptions
    ): CompletableFuture<HttpResponseFor<EnvironmentListPageAsync>> =
      list(EnvironmentListParams.none(), requestOptions)
  }
}
