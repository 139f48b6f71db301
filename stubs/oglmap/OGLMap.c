/*
 * Stand-in for libOGLMap, the native 3D map renderer behind ogl.map.OGLMap, which is not rebuilt
 * (README, "Stand-ins"). It lets the Java side run: every call succeeds and draws nothing, the
 * storage check finds room, and no vector tiles are asked for. The 2D map (AMap) draws the map.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_ogl_map_OGLMap_initNativeObj(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_ogl_map_OGLMap_releaseNativeObj(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_ogl_map_OGLMap_initNative(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_ogl_map_OGLMap_releaseNative(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_setSize(JNIEnv *env, jobject self, jint width, jint height) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_setPosition(JNIEnv *env, jobject self, jint x, jint y) { }
JNIEXPORT jboolean JNICALL Java_ogl_map_OGLMap_initViewNative(JNIEnv *env, jobject self, jboolean debugOgl, jboolean profilingOgl) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_ogl_map_OGLMap_releaseViewNative(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_renderScene(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_setDataPath(JNIEnv *env, jobject self, jstring path) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_setIsRightDrivingSide(JNIEnv *env, jobject self, jboolean isRightDrivingSide) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_setManeuverLine(JNIEnv *env, jobject self, jint n, jintArray lons, jintArray lats) { }
JNIEXPORT jint JNICALL Java_ogl_map_OGLMap_showOnNavScreenControls(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_setMultiTouch(JNIEnv *env, jobject self, jboolean state) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_setNightMode(JNIEnv *env, jobject self, jboolean isNight) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_setUserPosition(JNIEnv *env, jobject self, jboolean havePos, jint lon, jint lat, jint heading, jint speed) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_setRoutePolyLine(JNIEnv *env, jobject self, jint n, jintArray lons, jintArray lats, jboolean turnNow) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_setPois(JNIEnv *env, jobject self, jint n, jintArray lons, jintArray lats, jobjectArray names) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_setRoadIncidents(JNIEnv *env, jobject self, jint n, jintArray lons, jintArray lats, jintArray types, jintArray severities, jobjectArray descriptions) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_setFollowMeMode(JNIEnv *env, jobject self, jboolean enable) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_setTouch(JNIEnv *env, jobject self, jfloat x, jfloat y, jboolean state) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_versionChanged(JNIEnv *env, jobject self, jint vernum) { }
JNIEXPORT jboolean JNICALL Java_ogl_map_OGLMap_checkStorageSpace(JNIEnv *env, jobject self, jint storageMB) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_clearTilesStorage(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_languageChanged(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_scaleBegin(JNIEnv *env, jobject self, jfloat x, jfloat y) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_scale(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat percent) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_scaleEnd(JNIEnv *env, jobject self, jfloat k) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_rotateBegin(JNIEnv *env, jobject self, jfloat x, jfloat y) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_rotate(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat heading) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_rotateEnd(JNIEnv *env, jobject self, jfloat heading) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_onNavigationStart(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_onNavigationEnd(JNIEnv *env, jobject self) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_setAction(JNIEnv *env, jobject self, jint action, jboolean newState) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_setParams(JNIEnv *env, jobject self, jfloatArray floatPrefIds, jintArray intPrefIds) { }
JNIEXPORT jint JNICALL Java_ogl_map_OGLMap_numberOfTilesToFetch(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_preFetchTiles(JNIEnv *env, jobject self, jint level, jintArray lons, jintArray lats, jintArray xs, jintArray ys) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMap_preFetchRouteTiles(JNIEnv *env, jobject self, jint count, jint distanceAhead, jint level, jintArray lons, jintArray lats, jintArray xs, jintArray ys) { }
JNIEXPORT void JNICALL Java_ogl_map_OGLMapBase_tileResponseReceived(JNIEnv *env, jobject self, jlong nativeRequestData, jbyte flags, jbyteArray data) { }
JNIEXPORT jlong JNICALL Java_ogl_map_OGLMapBase_tileErrorReceived(JNIEnv *env, jobject self, jlong nativeRequestData, jbyte errorCode, jstring errorText) { return 0; }
JNIEXPORT jlong JNICALL Java_ogl_map_OGLMapBase_tileRequestCancelled(JNIEnv *env, jobject self, jlong nativeRequestData, jboolean sendingCancelled) { return 0; }
JNIEXPORT void JNICALL Java_ogl_map_OGLMapBase_tileEndOfResponse(JNIEnv *env, jobject self, jlong nativeRequestData) { }
