/*
 * Carries a built WeChat SDK request together with the temporary file and content URI it may
 * depend on. Only image shares fill in file and uri; launch, link and mini requests leave both
 * null. cleanup undoes the sharing once the request is done.
 */
package app.wechat.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tencent.mm.opensdk.modelbase.BaseReq;

import java.io.File;
import java.util.Objects;

public final class PreparedRequest {
    public final File file;
    public final BaseReq request;
    public final Uri uri;

    public PreparedRequest(BaseReq baseReq, File file, Uri uri) {
        this.request = baseReq;
        this.file = file;
        this.uri = uri;
    }

    /**
     * The read grant on uri is revoked before file is deleted; either may be null.
     */
    public final void cleanup(Context context) {
        File file = this.file;
        // An ordinary Exception from revoking the grant is swallowed, and the file is still
        // deleted afterwards. An Error or other Throwable deletes the file and is then rethrown.
        try {
            Uri uri = this.uri;
            if (uri != null) {
                context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if (file == null) {
                return;
            }
        } catch (Exception e) {
            if (file == null) {
                return;
            }
        } catch (Throwable th) {
            if (file != null) {
                file.delete();
            }
            throw th;
        }
        file.delete();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PreparedRequest)) {
            return false;
        }
        PreparedRequest preparedRequest = (PreparedRequest) other;
        return Objects.equals(this.request, preparedRequest.request) && Objects.equals(this.file, preparedRequest.file) && Objects.equals(this.uri, preparedRequest.uri);
    }

    @Override
    public final int hashCode() {
        // request must be non-null. A null file or uri adds 0 here, which matches how equals
        // accepts nulls through Objects.equals.
        int hashCode = this.request.hashCode() * 31;
        File file = this.file;
        int hashCode2 = (hashCode + (file == null ? 0 : file.hashCode())) * 31;
        Uri uri = this.uri;
        return hashCode2 + (uri != null ? uri.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "WechatPrepared(request=" + this.request + ", file=" + this.file + ", uri=" + this.uri + ")";
    }
}
