// Declares the platform's Bundle for the aidl compiler (the SDK's framework.aidl is not installed here).
package android.os;

parcelable Bundle;
