/*
 * Typed with Void for calls whose reply body has no fields to read.
 */
package com.dalnomex.android.api.models.responses;

public class EmptyResponse extends BaseResponse <Void> {

}
