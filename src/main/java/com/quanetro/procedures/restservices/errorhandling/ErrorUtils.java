/*
 * Decodes the error body of a failed Retrofit response into an APIError. It uses the body
 * converter registered on the shared Retrofit instance from RestClient, and passes no annotations
 * to the lookup.
 */
package com.quanetro.procedures.restservices.errorhandling;

import com.quanetro.procedures.restservices.RestClient;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;

/**
 * Class for handling Rest Error
 */
public class ErrorUtils {

    public static APIError parseError(Response<?> response) {
        Converter<ResponseBody, APIError> converter =
                RestClient.retrofit().responseBodyConverter(APIError.class, new Annotation[0]);

        APIError error;

        try {
            error = converter.convert(response.errorBody());
        } catch (IOException e) {
            // A body that cannot be read yields an empty APIError with status 0 and a null
            // message, so callers never get an exception.
            return new APIError();
        }

        return error;
    }
}
