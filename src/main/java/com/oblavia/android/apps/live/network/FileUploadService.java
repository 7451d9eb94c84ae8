package com.oblavia.android.apps.live.network;

import com.oblavia.android.apps.live.model.entities.HttpGraphResponse;
import com.oblavia.android.apps.live.model.entities.ICalFileUploadResponse;

import java.util.List;

import m.b0;

import o.a0.q;
import o.t;

/**
 * Sends every entry of parts in one request to the upload path. The caller must check the returned
 * response before reading the upload result.
 */
public interface FileUploadService {
    @o.a0.l
    @o.a0.o("/files/v2/upload.php")
    Object uploadFile(@q List<b0.c> parts, l.v.d<? super t<HttpGraphResponse<ICalFileUploadResponse>>> continuation);
}
