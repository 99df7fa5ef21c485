// Stand-in for com.google.firebase.dynamiclinks.DynamicLink (Firebase Dynamic Links, not served here and its
// shortening service is gone): the builder makes the long link from what the code sets
// (https://<domain>/?link=..&apn=..&afl=..&ibi=..&isi=..&ifl=..) and hands it back as the "short" link in a
// completed Task. Only the members the app calls.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {

    private DynamicLink() {
    }

    public static final class Builder {
        private String mDomain;
        private Uri mLink;
        private AndroidParameters mAndroidParameters;
        private IosParameters mIosParameters;

        Builder() {
        }

        public Builder setDynamicLinkDomain(String domain) {
            mDomain = domain;
            return this;
        }

        public Builder setLink(Uri link) {
            mLink = link;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            mAndroidParameters = parameters;
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            mIosParameters = parameters;
            return this;
        }

        private Uri buildLongLink() {
            // The domain is given as a bare host ("example.page.link"); one given with a scheme is
            // taken as it is.
            Uri.Builder builder = mDomain.contains("://") ? Uri.parse(mDomain).buildUpon()
                    : new Uri.Builder().scheme("https").authority(mDomain);
            builder.path("/");
            if (mLink != null)
                builder.appendQueryParameter("link", mLink.toString());
            if (mAndroidParameters != null) {
                builder.appendQueryParameter("apn", mAndroidParameters.mPackageName);
                if (mAndroidParameters.mFallbackUrl != null)
                    builder.appendQueryParameter("afl", mAndroidParameters.mFallbackUrl.toString());
            }
            if (mIosParameters != null) {
                builder.appendQueryParameter("ibi", mIosParameters.mBundleId);
                if (mIosParameters.mAppStoreId != null)
                    builder.appendQueryParameter("isi", mIosParameters.mAppStoreId);
                if (mIosParameters.mFallbackUrl != null)
                    builder.appendQueryParameter("ifl", mIosParameters.mFallbackUrl.toString());
            }
            return builder.build();
        }

        /**
         * No shortening service is reachable: the completed task carries the long link.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            // The suffix argument is ignored and the returned task never fails, unlike Firebase,
            // whose service uses the suffix to choose a short or an unguessable path and whose
            // task can fail, for example when the request cannot reach the service.
            final Uri link = buildLongLink();
            return Tasks.forResult((ShortDynamicLink) new ShortDynamicLink() {
                @Override
                public Uri getShortLink() {
                    return link;
                }
            });
        }
    }

    public static final class AndroidParameters {
        final String mPackageName;
        final Uri mFallbackUrl;

        private AndroidParameters(Builder builder) {
            mPackageName = builder.mPackageName;
            mFallbackUrl = builder.mFallbackUrl;
        }

        public static final class Builder {
            private final String mPackageName;
            private Uri mFallbackUrl;

            public Builder(String packageName) {
                mPackageName = packageName;
            }

            public Builder setFallbackUrl(Uri fallbackUrl) {
                mFallbackUrl = fallbackUrl;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(this);
            }
        }
    }

    public static final class IosParameters {
        final String mBundleId;
        final String mAppStoreId;
        final Uri mFallbackUrl;

        private IosParameters(Builder builder) {
            mBundleId = builder.mBundleId;
            mAppStoreId = builder.mAppStoreId;
            mFallbackUrl = builder.mFallbackUrl;
        }

        public static final class Builder {
            private final String mBundleId;
            private String mAppStoreId;
            private Uri mFallbackUrl;

            public Builder(String bundleId) {
                mBundleId = bundleId;
            }

            public Builder setAppStoreId(String appStoreId) {
                mAppStoreId = appStoreId;
                return this;
            }

            public Builder setFallbackUrl(Uri fallbackUrl) {
                mFallbackUrl = fallbackUrl;
                return this;
            }

            public IosParameters build() {
                return new IosParameters(this);
            }
        }
    }
}
