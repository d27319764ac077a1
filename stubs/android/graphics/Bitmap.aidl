// Declaration of the platform's parcelable Bitmap for the aidl tool (stand-in for the SDK's framework.aidl).
package android.graphics;

parcelable Bitmap;
