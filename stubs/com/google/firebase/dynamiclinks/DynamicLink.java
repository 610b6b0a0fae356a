/*
 * Stand-in for Firebase Dynamic Links' link builder. buildShortDynamicLink makes the short link
 * locally instead of asking the service: the domain prefix plus a path hashed from the long link
 * and the app parameters (4 characters for SHORT, 17 for UNGUESSABLE), and the preview link is the
 * short link with "?d=1". The result comes as an already completed Play Services task.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DynamicLink {
    private DynamicLink() {
    }

    public static class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private IosParameters iosParameters;

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String prefix) {
            domainUriPrefix = prefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            androidParameters = parameters;
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            iosParameters = parameters;
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            if (link == null || domainUriPrefix == null) {
                return Tasks.forException(new IllegalArgumentException("link and domain prefix are required"));
            }
            // The short path is derived only from the link, the Android minimum version and the
            // iOS bundle id, so equal values always give the same short link. The real SDK asks
            // the Firebase service for its short link instead.
            String key = link + "|" + (androidParameters != null ? androidParameters.minimumVersion : 0)
                + "|" + (iosParameters != null ? iosParameters.bundleId : "");
            String hash;
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
                hash = new BigInteger(1, digest).toString(36);
            } catch (NoSuchAlgorithmException e) {
                return Tasks.forException(e);
            }
            int length = suffix == ShortDynamicLink.Suffix.UNGUESSABLE ? 17 : 4;
            Uri shortLink = Uri.parse(domainUriPrefix + "/" + hash.substring(0, length));
            Uri previewLink = shortLink.buildUpon().appendQueryParameter("d", "1").build();
            return Tasks.forResult(new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return shortLink;
                }

                @Override
                public Uri getPreviewLink() {
                    return previewLink;
                }
            });
        }
    }

    public static class AndroidParameters {
        final int minimumVersion;

        AndroidParameters(int minimumVersion) {
            this.minimumVersion = minimumVersion;
        }

        public static class Builder {
            private int minimumVersion;

            public Builder setMinimumVersion(int version) {
                minimumVersion = version;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(minimumVersion);
            }
        }
    }

    public static class IosParameters {
        final String bundleId;

        IosParameters(String bundleId) {
            this.bundleId = bundleId;
        }

        public static class Builder {
            private final String bundleId;

            public Builder(String bundleId) {
                this.bundleId = bundleId;
            }

            public IosParameters build() {
                return new IosParameters(bundleId);
            }
        }
    }
}
