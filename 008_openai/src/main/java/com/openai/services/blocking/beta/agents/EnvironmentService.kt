package com.openai.services.blocking.beta.agents

import com.google.errorprone.annotations.MustBeClosed
import com.openai.core.ClientOptions
import com.openai.core.RequestOptions
import com.openai.core.http.HttpResponseFor
import com.openai.models.beta.agents.environments.EnvironmentCreateParams
import com.openai.models.beta.agents.environments.EnvironmentInfo
import com.openai.models.beta.agents.environments.EnvironmentListPage
import com.openai.models.beta.agents.environments.EnvironmentListParams
import com.openai.models.beta.agents.environments.EnvironmentRetrieveParams
import com.openai.services.blocking.beta.agents.environments.FileService
import com.openai.services.blocking.beta.agents.environments.TemplateService
import java.util.function.Consumer

/** Manage environments. */
interface EnvironmentService {

    /** Returns a view of this service that provides access to raw HTTP responses for each method. */
    fun withRawResponse(): WithRawResponse

    /** Returns a view of this service with the provided options applied. */
    fun withOptions(modifier: Consumer<ClientOptions.Builder>): EnvironmentService

    /**
     * Returns the file subservice scoped to environments. This default always throws
     * UnsupportedOperationException, so calling it fails at run time, not compile time, unless the
     * implementation overrides it. Callers that may receive any EnvironmentService should be ready
     * for that exception.
     */
    fun files(): FileService = throw UnsupportedOperationException("Subservice is not supported by this implementation")

    /**
     * Returns the template subservice. As with files(), the default always throws
     * UnsupportedOperationException and works only where an implementation overrides it.
     */
    fun templates(): TemplateService = throw UnsupportedOperationException("Subservice is not supported by this implementation")

    /** Creates an environment and returns its `EnvironmentInfo`. */
    fun create(params: EnvironmentCreateParams): EnvironmentInfo =
        create(params, RequestOptions.none())

    /** @see create */
    fun create(
        params: EnvironmentCreateParams,
        requestOptions: RequestOptions = RequestOptions.none(),
    ): EnvironmentInfo

    /** Gets an environment by ID. */
    fun retrieve(environmentId: String): EnvironmentInfo =
        retrieve(environmentId, EnvironmentRetrieveParams.none())

    /** @see retrieve */
    fun retrieve(
        environmentId: String,
        params: EnvironmentRetrieveParams = EnvironmentRetrieveParams.none(),
        requestOptions: RequestOptions = RequestOptions.none(),
    ): EnvironmentInfo =
        retrieve(params.toBuilder().environmentId(environmentId).build(), requestOptions)

    /** @see retrieve */
    fun retrieve(
        environmentId: String,
        params: EnvironmentRetrieveParams = EnvironmentRetrieveParams.none(),
    ): EnvironmentInfo = retrieve(environmentId, params, RequestOptions.none())

    /** @see retrieve */
    fun retrieve(
        params: EnvironmentRetrieveParams,
        requestOptions: RequestOptions = RequestOptions.none(),
    ): EnvironmentInfo

    /** @see retrieve */
    fun retrieve(params: EnvironmentRetrieveParams): EnvironmentInfo =
        retrieve(params, RequestOptions.none())

    /** @see retrieve */
    fun retrieve(
        environmentId: String,
        requestOptions: RequestOptions,
    ): EnvironmentInfo =
        retrieve(environmentId, EnvironmentRetrieveParams.none(), requestOptions)

    /** Lists environments. */
    fun list(): EnvironmentListPage = list(EnvironmentListParams.none())

    /** @see list */
    fun list(
        params: EnvironmentListParams = EnvironmentListParams.none(),
        requestOptions: RequestOptions = RequestOptions.none(),
    ): EnvironmentListPage

    /** @see list */
    fun list(
        params: EnvironmentListParams = EnvironmentListParams.none()
    ): EnvironmentListPage = list(params, RequestOptions.none())

    /** @see list */
    fun list(requestOptions: RequestOptions): EnvironmentListPage =
        list(EnvironmentListParams.none(), requestOptions)

    /**
     * A view of [EnvironmentService] that provides access to raw HTTP responses for each method.
     */
    interface WithRawResponse {

        /** Returns a view of this service with the provided options applied. */
        fun withOptions(modifier: Consumer<ClientOptions.Builder>): WithRawResponse

        // Raw-response counterpart of EnvironmentService.files(). Its default throws on its own,
        // apart from the non-raw view, so overriding files() on the service does not make this one
        // work. Override both to keep the two views alike.
        fun files(): FileService.WithRawResponse = throw UnsupportedOperationException("Subservice is not supported by this implementation")

        // Raw-response counterpart of EnvironmentService.templates(). It throws
        // UnsupportedOperationException unless overridden, whatever the non-raw templates() does.
        fun templates(): TemplateService.WithRawResponse = throw UnsupportedOperationException("Subservice is not supported by this implementation")

        /**
         * Returns a raw HTTP response, but is otherwise the same as [EnvironmentService.create].
         */
        @MustBeClosed
        fun create(params: EnvironmentCreateParams): HttpResponseFor<EnvironmentInfo> =
            create(params, RequestOptions.none())

        /** @see create */
        @MustBeClosed
        fun create(
            params: EnvironmentCreateParams,
            requestOptions: RequestOptions = RequestOptions.none(),
        ): HttpResponseFor<EnvironmentInfo>

        /**
         * Returns a raw HTTP response, but is otherwise the same as [EnvironmentService.retrieve].
         */
        @MustBeClosed
        fun retrieve(environmentId: String): HttpResponseFor<EnvironmentInfo> =
            retrieve(environmentId, EnvironmentRetrieveParams.none())

        /** @see retrieve */
        @MustBeClosed
        fun retrieve(
            environmentId: String,
            params: EnvironmentRetrieveParams = EnvironmentRetrieveParams.none(),
            requestOptions: RequestOptions = RequestOptions.none(),
        ): HttpResponseFor<EnvironmentInfo> =
            retrieve(params.toBuilder().environmentId(environmentId).build(), requestOptions)

        /** @see retrieve */
        @MustBeClosed
        fun retrieve(
            environmentId: String,
            params: EnvironmentRetrieveParams = EnvironmentRetrieveParams.none(),
        ): HttpResponseFor<EnvironmentInfo> =
            retrieve(environmentId, params, RequestOptions.none())

        /** @see retrieve */
        @MustBeClosed
        fun retrieve(
            params: EnvironmentRetrieveParams,
            requestOptions: RequestOptions = RequestOptions.none(),
        ): HttpResponseFor<EnvironmentInfo>

        /** @see retrieve */
        @MustBeClosed
        fun retrieve(params: EnvironmentRetrieveParams): HttpResponseFor<EnvironmentInfo> =
            retrieve(params, RequestOptions.none())

        /** @see retrieve */
        @MustBeClosed
        fun retrieve(
            environmentId: String,
            requestOptions: RequestOptions,
        ): HttpResponseFor<EnvironmentInfo> =
            retrieve(environmentId, EnvironmentRetrieveParams.none(), requestOptions)

        /**
         * Returns a raw HTTP response, but is otherwise the same as [EnvironmentService.list].
         */
        @MustBeClosed
        fun list(): HttpResponseFor<EnvironmentListPage> = list(EnvironmentListParams.none())

        /** @see list */
        @MustBeClosed
        fun list(
            params: EnvironmentListParams = EnvironmentListParams.none(),
            requestOptions: RequestOptions = RequestOptions.none(),
        ): HttpResponseFor<EnvironmentListPage>

        /** @see list */
        @MustBeClosed
        fun list(
            params: EnvironmentListParams = EnvironmentListParams.none()
        ): HttpResponseFor<EnvironmentListPage> = list(params, RequestOptions.none())

        /** @see list */
        @MustBeClosed
        fun list(requestOptions: RequestOptions): HttpResponseFor<EnvironmentListPage> =
            list(EnvironmentListParams.none(), requestOptions)
    }
}
