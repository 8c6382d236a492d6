/*
 * Drives MainActivity's runtime permission flow for location, phone state and storage. Each
 * request method first checks whether the permissions are already held and reports success at
 * once. Otherwise it either hands the activity a PermissionRequest so the activity can show a
 * rationale, or asks the system directly under a request code. The activity is expected to pass
 * its permission results to onPermissionsResult with that same code, which maps them onto the
 * activity's granted, denied or never-ask-again callbacks. The request codes and permission arrays
 * are static state shared by the request methods, the result dispatcher and the rationale classes.
 */
package com.obrazo.ui.activities;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * A helper class for {@link MainActivity},
 * which encapsulates {@link permissions.dispatcher.PermissionRequest}.
 */
final class MainActivityPermissions {

    /**
     * Each code ties a system request to one branch of onPermissionsResult. A request method and
     * the proceed() of its rationale object must send the same code, or the result lands in the
     * wrong branch or reaches none.
     */
    private static final int REQUEST_PERMISSIONS_INITIAL = 0;
    private static final int REQUEST_PERMISSIONS_INITIAL_Q = 1;
    private static final int REQUEST_PERMISSIONS_READ_PHONE_STATE = 2;
    private static final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 3;

    /**
     * Both location arrays hold the same two permissions. Each is paired with its own request code
     * and its own set of activity callbacks.
     */
    private static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static final String[] locationPermissionsAlt = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static final String[] phoneStatePermissions = new String[]{
            Manifest.permission.READ_PHONE_STATE
    };

    private static final String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Uses locationPermissionsAlt with code REQUEST_PERMISSIONS_INITIAL_Q and reports success
     * through onLocationGrantedQ. If the permissions are already held, no dialog is shown and the
     * callback runs synchronously.
     */
    static void requestLocationPermission(@NonNull MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, locationPermissionsAlt)) {
            target.onLocationGrantedQ();
        } else {
            // Android asks for a rationale after an earlier denial that did not tick
            // never-ask-again. The activity then decides, through the LocationPermissionRequest,
            // whether the system request is made.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, locationPermissionsAlt)) {
                target.showLocationRationale(new LocationPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, locationPermissionsAlt, REQUEST_PERMISSIONS_INITIAL_Q);
            }
        }
    }

    /**
     * Same three-way choice as requestLocationPermission, but it uses locationPermissions, code
     * REQUEST_PERMISSIONS_INITIAL, onLocationGranted and a LocationPermissionAltRequest.
     */
    static void requestLocationPermissionAlt(@NonNull MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, locationPermissions)) {
            target.onLocationGranted();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, locationPermissions)) {
                target.showLocationRationale(new LocationPermissionAltRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, locationPermissions, REQUEST_PERMISSIONS_INITIAL);
            }
        }
    }

    /**
     * Phone-state version of the same flow. Its result comes back under
     * REQUEST_PERMISSIONS_READ_PHONE_STATE, and its rationale object is a
     * PhoneStatePermissionRequest.
     */
    static void requestPhoneStatePermission(@NonNull MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, phoneStatePermissions)) {
            target.onPhoneStateGranted();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, phoneStatePermissions)) {
                target.showReadPhoneStateRationale(new PhoneStatePermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, phoneStatePermissions, REQUEST_PERMISSIONS_READ_PHONE_STATE);
            }
        }
    }

    /**
     * On a denial the rationale check is made again. Android returns false there once the user has
     * chosen never-ask-again, so false leads to the never-ask-again callback and true leads to a
     * plain denial.
     */
    static void onPermissionsResult(@NonNull MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_INITIAL_Q:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onLocationGrantedQ();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, locationPermissionsAlt)) {
                        target.onLocationNeverAskAgain();
                    } else {
                        target.onLocationDenied();
                    }
                }
                break;
            case REQUEST_PERMISSIONS_INITIAL:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onLocationGranted();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, locationPermissions)) {
                        target.onLocationNeverAskAgain();
                    } else {
                        target.onLocationDenied();
                    }
                }
                break;
            case REQUEST_PERMISSIONS_READ_PHONE_STATE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onPhoneStateGranted();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, phoneStatePermissions)) {
                        target.onPhoneStateNeverAskAgain();
                    } else {
                        target.onPhoneStateDenied();
                    }
                }
                break;
            // Storage results are dispatched the same way, against storagePermissions.
            case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onStorageGranted();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, storagePermissions)) {
                        target.onStorageNeverAskAgain();
                    } else {
                        target.onStorageDenied();
                    }
                }
                break;
            // Any request code not listed here is ignored, so results from other requests in the
            // activity pass through without callbacks.
            default:
                break;
        }
    }

    /**
     * Given to the activity's phone-state rationale. proceed() makes the system request under the
     * phone-state code, and cancel() reports a denial without asking the system.
     */
    private static final class PhoneStatePermissionRequest implements PermissionRequest {
        /**
         * A weak reference, so a rationale kept alive by the UI does not keep a finished activity
         * in memory. Once the activity has been collected, proceed() and cancel() both return
         * silently.
         */
        private final WeakReference<MainActivity> weakTarget;

        private PhoneStatePermissionRequest(@NonNull MainActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            MainActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, phoneStatePermissions, REQUEST_PERMISSIONS_READ_PHONE_STATE);
        }

        @Override
        public void cancel() {
            MainActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.onPhoneStateDenied();
        }
    }

    /**
     * Rationale for requestLocationPermission: proceed() repeats that request with
     * locationPermissionsAlt and code REQUEST_PERMISSIONS_INITIAL_Q.
     */
    private static final class LocationPermissionRequest implements PermissionRequest {
        private final WeakReference<MainActivity> weakTarget;

        private LocationPermissionRequest(@NonNull MainActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            MainActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, locationPermissionsAlt, REQUEST_PERMISSIONS_INITIAL_Q);
        }

        @Override
        public void cancel() {
            MainActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.onLocationDenied();
        }
    }

    /**
     * Rationale for requestLocationPermissionAlt: proceed() uses locationPermissions and code
     * REQUEST_PERMISSIONS_INITIAL. cancel() calls onLocationDenied, the same as
     * LocationPermissionRequest.
     */
    private static final class LocationPermissionAltRequest implements PermissionRequest {
        private final WeakReference<MainActivity> weakTarget;

        private LocationPermissionAltRequest(@NonNull MainActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            MainActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, locationPermissions, REQUEST_PERMISSIONS_INITIAL);
        }

        @Override
        public void cancel() {
            MainActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.onLocationDenied();
        }
    }
}
