/*
 * Shows a live back-camera preview on a TextureView with a compass image laid over it, an address
 * and coordinate label, and two-finger pinch zoom that crops the sensor area. onCreate starts a
 * background handler thread, reads the fix and address from the launching intent and checks camera
 * permission. Once permission is granted and the surface exists, setUpCameraOutputs picks the
 * camera and preview size, openCamera opens it, and onOpened starts a repeating preview request.
 * Sensor events turn the compass from one of three sources: a declination-corrected accelerometer
 * and magnetometer heading, the rotation vector, or the bearing between two location fixes.
 * currentAzimuth is shared state holding the negated angle the image was last turned to; onResume
 * and onPause register and release the sensors, the camera and the location rate.
 */
package com.elnorix.dara.compass;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;

public class CamViewActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * Current fix, taken from the intent and then from the tracker; updateAddressText and
     * applyDeclination read it.
     */
    private Location location;
    /**
     * Previous fix reported by the tracker; it is the start point for computeBearing.
     */
    private Location targetLocation;
    private ImageView compassImage;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private Sensor rotationVectorSensor;

    /**
     * Latest raw readings, copied out of events so a heading can combine values from two separate
     * events.
     */
    private float[] accelerometerValues=new float[3];
    private float[] magnetometerValues=new float[3];
    /**
     * Once set, these flags stay true, so the fused heading is computed on every later event.
     */
    private boolean hasAccelerometerValues=false;
    private boolean hasMagnetometerValues=false;

    /**
     * Scratch arrays shared by the rotation-vector path and the fused path in onSensorChanged.
     */
    private float[] rotationMatrix=new float[9];
    private float[] orientationAngles=new float[3];
    /**
     * Negated degrees the compass image was last rotated to, used as the next animation's start; 0
     * also means unset to updateAzimuth.
     */
    private float currentAzimuth=0;

    private Handler backgroundHandler;
    private TextureView textureView;
    private String cameraId;
    private CameraDevice cameraDevice;
    private ImageReader imageReader;
    private Size previewSize;
    private CaptureRequest.Builder previewRequestBuilder;
    private CaptureRequest previewRequest;
    private CameraCaptureSession captureSession;
    private CameraManager cameraManager;
    /**
     * Finger distance from the previous two-finger event; 0 until the first one, which only
     * records the distance.
     */
    private float lastPinchDistance=0;
    /**
     * Ten times the digital zoom factor; each pinch event moves it by 10, one whole factor.
     */
    private float zoomLevel=12.0f;
    private TextView addressView;
    /**
     * True only when the rotation vector registered successfully; it blocks the location-bearing
     * fallback.
     */
    private boolean rotationSensorRegistered=false;
    private final LocationTracker tracker=new LocationTracker();

    /**
     * Callbacks run on backgroundHandler; on a disconnect or error, cameraDevice is cleared so
     * onResume opens the camera again.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private final CameraDevice.StateCallback cameraStateCallback=new CameraDevice.StateCallback(){

        @Override
        public void onDisconnected(CameraDevice camera){

            camera.close();
            cameraDevice=null;
        }

        @Override
        public void onError(CameraDevice camera,int error){

            camera.close();
            cameraDevice=null;
        }

        @Override
        public void onOpened(CameraDevice camera){

            // Stored before createCameraPreviewSession, which reads cameraDevice.
            cameraDevice=camera;
            createCameraPreviewSession();
        }
    };

    /**
     * Straight-line distance between the first two pointers; for (0,0) and (30,40) this is 50.
     * Callers make sure there are two pointers.
     */
    private float getPinchDistance(MotionEvent event){

        float x=event.getX(0)-event.getX(1);
        float y=event.getY(0)-event.getY(1);
        return(float)Math.sqrt(x*x+y*y);
    }

    /**
     * Returns the first back-facing camera and sets previewSize to the first SurfaceTexture size
     * it lists; otherwise it returns the first camera or null. previewSize is only set on the
     * back-facing branch.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String chooseCameraId(CameraManager manager)throws CameraAccessException{

        String[] cameraIds=manager.getCameraIdList();

        for(String id:cameraIds){
            CameraCharacteristics characteristics=manager.getCameraCharacteristics(id);
            int facing=characteristics.get(CameraCharacteristics.LENS_FACING);
            if(CameraMetadata.LENS_FACING_BACK==facing){

                StreamConfigurationMap map=characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                previewSize=map.getOutputSizes(SurfaceTexture.class)[0];
                return id;
            }
        }

        if(cameraIds.length > 0){
            return cameraIds[0];
        }else{
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camview);

        // Phones stay in portrait, while large and xlarge screens keep their rotation.
        if(!isLargeScreen(getApplicationContext())){
            CamViewActivity.this.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        addressView=findViewById(R.id.txtAddress);
        textureView=findViewById(R.id.texture_view);
        DisplayMetrics dm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        compassImage=findViewById(R.id.imageViewCompass);

        // Camera open and capture-session callbacks run on this thread; onDestroy ends it.
        HandlerThread cameraThread=new HandlerThread("MediaThread");
        cameraThread.start();
        backgroundHandler=new Handler(cameraThread.getLooper());
        // The camera may open right here if permission is already granted and the surface is
        // available.
        checkCameraPermission();

        try{
            sensorManager=(SensorManager)getSystemService(Context.SENSOR_SERVICE);
            accelerometer=sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer=sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            rotationVectorSensor=sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            Intent intent=getIntent();

            if(intent!=null){
                // updateAddressText reads location, so an intent without a "location" extra throws
                // there, and the catch below leaves the label unset.
                location=intent.getParcelableExtra("location");
                updateAddressText(intent.getStringExtra("address"),
                        intent.getStringExtra("address_detail"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event){

        try{
            // The branches only store the raw readings or handle the rotation vector; the fused
            // heading below then runs on every event, whatever sensor sent it.
            if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER){

                System.arraycopy(event.values,0,accelerometerValues,0,event.values.length);
                hasAccelerometerValues=true;
            }else{
                if(event.sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD){

                    System.arraycopy(event.values,0,magnetometerValues,0,event.values.length);
                    hasMagnetometerValues=true;
                }else{
                    if(event.sensor.getType()==Sensor.TYPE_ROTATION_VECTOR){

                        SensorManager.getRotationMatrixFromVector(rotationMatrix,event.values);
                        // Remaps with device Y as the new X and device X as the new Y before the
                        // azimuth is read.
                        SensorManager.remapCoordinateSystem(rotationMatrix,SensorManager.AXIS_Y,
                                SensorManager.AXIS_X,rotationMatrix);
                        SensorManager.getOrientation(rotationMatrix,orientationAngles);
                        // getOrientation gives the azimuth in radians from -π to π; this turns it
                        // into degrees from 0 to 360, so -90° becomes 270°.
                        float targetDegree=(float)(Math.toDegrees(orientationAngles[0])+360.0)%360;
                        updateAzimuth(targetDegree);

                        // Skips changes of 1° or less against the shown heading, which is
                        // currentAzimuth negated: a currentAzimuth of -270 and a target of 270.5
                        // differ by 0.5, so there is no animation.
                        if(Math.abs(targetDegree-(currentAzimuth*-1))>1){
                            rotateCompassImage(targetDegree);
                        }
                    }
                }
            }

            float heading;

            // Once both readings exist this also runs after rotation-vector events, so the fused
            // heading replaces the one just drawn.
            if(hasAccelerometerValues&&hasMagnetometerValues){

                SensorManager.getRotationMatrix(rotationMatrix,null,
                        accelerometerValues,magnetometerValues);
                SensorManager.getOrientation(rotationMatrix,orientationAngles);
                heading=(float)(Math.toDegrees(orientationAngles[0])+360.0)%360;

                if(location!=null){
                    // The sum is not wrapped: 359 plus a declination of 3 gives 362.
                    heading=applyDeclination(heading);
                }

                updateAzimuth(heading);

                if(Math.abs(heading-(currentAzimuth*-1))>1){
                    rotateCompassImage(heading);
                }
            }else{
                // Used only before both raw readings exist, with two fixes known and the rotation
                // vector not registered; currentAzimuth is changed only by rotateCompassImage
                // here.
                if(location!=null&&targetLocation!=null&&!rotationSensorRegistered){
                    heading=computeBearing();

                    if(Math.abs(heading-(currentAzimuth*-1))>1){
                        rotateCompassImage(heading);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor,int accuracy){

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){

        // 12 is the code sent by requestCameraPermission. Grant results are not read, because
        // openCamera checks permission again and opens nothing after a denial.
        if(requestCode==12){
            openCameraWhenReady();
        }
    }

    /**
     * Each call restarts the one tracker with the given interval in ms and distance in metres.
     * The previous fix becomes targetLocation, which computeBearing uses.
     */
    private void requestLocationUpdates(int minTime,float minDistance){

        try{
            LocationTracker.LocationCallback locationChanged=
                    new LocationTracker.LocationCallback(){

                @Override
                public void onLocationUpdate(Location currentLocation,float speed,Location prevLocation){

                    try{
                        // Both fixes are replaced on each update, so computeBearing always
                        // measures the last movement.
                        location=currentLocation;
                        targetLocation=prevLocation;

                        // The broadcast carries no extras, only the action.
                        Intent updateIntent=new Intent();
                        updateIntent.setAction("com.awesomedev.app.app_icon");
                        sendBroadcast(updateIntent);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            };

            tracker.start(this,locationChanged,minTime,minDistance);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets the start angle only when it is unset or the heading crosses the 0/360 wrap; with
     * currentAzimuth -358 and a new azimuth of 2 it becomes -2, so the next animation does not
     * spin almost a full turn.
     */
    private void updateAzimuth(float newAzimuth){

        if(currentAzimuth==0
                ||Math.abs(currentAzimuth)<5&&newAzimuth>355
                ||Math.abs(currentAzimuth)>355&&newAzimuth<5){
            currentAzimuth=0-newAzimuth;
        }
    }

    private void updateAddressText(String address,String detail){

        // A missing address, or one that contains "location" (any case) or "unknown", is treated
        // as a placeholder and blanked.
        if(address==null||address.toLowerCase().contains("location")||address.contains("unknown")){
            address="";
        }

        // Detail is added only when it is longer than 10 characters, with "null," fragments
        // removed.
        if(addressView!=null&&detail!=null&&detail.length()>10){
            address=address+"\n"+detail.replace("null,","");
        }

        // location must be non-null here.
        String coordinates="\n "+getString(R.string.lat)+": "+location.getLatitude()
                +", "+getString(R.string.lng)+": "+location.getLongitude();

        if(addressView!=null){
            addressView.setText(address+coordinates);
        }
    }

    private boolean isLargeScreen(Context context){

        // The size class bits of screenLayout are masked out and compared; large and xlarge both
        // count.
        boolean xlarge=((context.getResources().getConfiguration().screenLayout&
                Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large=((context.getResources().getConfiguration().screenLayout&
                Configuration.SCREENLAYOUT_SIZE_MASK)==Configuration.SCREENLAYOUT_SIZE_LARGE);
        return(xlarge||large);
    }

    private float applyDeclination(float azimuth){

        // Field model for the current fix's position, altitude and the present time; declination
        // is in degrees, east positive, so adding it turns a magnetic heading into a true one.
        GeomagneticField geoField=new GeomagneticField(
                (float)location.getLatitude(),
                (float)location.getLongitude(),
                (float)location.getAltitude(),
                System.currentTimeMillis()
        );

        return azimuth+geoField.getDeclination();
    }

    /**
     * Turns the image about its centre from the last angle to the negated heading over 250 ms; a
     * heading of 90 rotates it to -90, so its north mark stays pointing north. setFillAfter keeps
     * the final pose, and currentAzimuth records it for the next call.
     */
    private void rotateCompassImage(float targetAzimuth){

        RotateAnimation rotation=new RotateAnimation(
                currentAzimuth,
                0-targetAzimuth,
                Animation.RELATIVE_TO_SELF,0.5f,
                Animation.RELATIVE_TO_SELF,0.5f
        );

        rotation.setDuration(250);
        rotation.setFillAfter(true);
        compassImage.startAnimation(rotation);
        currentAzimuth=0-targetAzimuth;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onTouchEvent(MotionEvent event){

        // The camera characteristics are read again on every event; if cameraId is still null this
        // throws, and the event is still consumed.
        try{
            CameraManager camMngr=(CameraManager)this.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics=camMngr.getCameraCharacteristics(cameraId);
            // Scaled by 10 to match zoomLevel, so a maximum digital zoom of 4 caps it at 40.
            float maxZoom=characteristics.get(
                    CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)*10;
            Rect active=characteristics.get(
                    CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            if(active==null){
                return false;
            }

            int pointerCount=event.getPointerCount();

            if(pointerCount==2){

                float pinchDistance=getPinchDistance(event);

                if(lastPinchDistance!=0){
                    // Every event counts as one step, whatever the change in distance; equal
                    // distances leave the zoom as it is.
                    if(pinchDistance>lastPinchDistance){
                        zoomLevel+=10;
                    }else{
                        if(pinchDistance<lastPinchDistance){
                            zoomLevel-=10;
                        }
                    }

                    // 10 is a zoom factor of 1, the whole active area.
                    if(zoomLevel>maxZoom){
                        zoomLevel=maxZoom;
                    }else{
                        if(zoomLevel<10f){
                            zoomLevel=10f;
                        }
                    }

                    // Crop the active sensor area around its center to the current zoom level
                    float zoomRatio=1.0f / (zoomLevel / 10);
                    // With a 4000x3000 active area and a zoomLevel of 20, the ratio is 0.5, giving
                    // crop offsets 1000 and 750 and the rect (1000,750,3000,2250).
                    int minW=Math.round(active.width()*zoomRatio);
                    int minH=Math.round(active.height()*zoomRatio);
                    int difW=(active.width() - minW);
                    int difH=(active.height() - minH);
                    int cropW=difW / 2;
                    int cropH=difH / 2;

                    // The rect uses active-array coordinates starting at 0,0.
                    Rect zoom=new Rect(cropW,cropH,active.width()-cropW,active.height()-cropH);
                    previewRequestBuilder.set(
                            CaptureRequest.SCALER_CROP_REGION,zoom);
                    // Replaces the preview's repeating request, with no callback and no handler;
                    // captureSession must already be set by onConfigured.
                    captureSession.setRepeatingRequest(
                            previewRequestBuilder.build(),null,null);
                }

                lastPinchDistance=pinchDistance;
            }
        }catch(Throwable t){
            t.printStackTrace();
        }

        return true;
    }

    /**
     * setUpCameraOutputs must have set cameraId first; the result arrives through
     * cameraStateCallback on backgroundHandler.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openCamera(){

        try{
            cameraManager=(CameraManager)getSystemService(Context.CAMERA_SERVICE);

            if(ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)==
                    PackageManager.PERMISSION_GRANTED){
                cameraManager.openCamera(cameraId,cameraStateCallback,backgroundHandler);
            }
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Sets cameraId and previewSize, which openCamera and createCameraPreviewSession need.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setUpCameraOutputs(){

        try{
            cameraManager=(CameraManager)getSystemService(Context.CAMERA_SERVICE);
            cameraId=chooseCameraId(cameraManager);
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    private void checkCameraPermission(){

        int permission=ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA);

        if(permission==PackageManager.PERMISSION_GRANTED){
            openCameraWhenReady();
        }else{
            requestCameraPermission();
        }
    }

    /**
     * Opening needs the surface texture, because the preview session sizes its buffer on it;
     * without it, the open waits for onSurfaceTextureAvailable.
     */
    private void openCameraWhenReady(){

        if(textureView.isAvailable()){
            setUpCameraOutputs();
            openCamera();
        }else{
            textureView.setSurfaceTextureListener(
                    new TextureView.SurfaceTextureListener(){

                        @Override
                        public void onSurfaceTextureAvailable(SurfaceTexture surface,int width,int height){

                            setUpCameraOutputs();
                            openCamera();
                        }

                        @Override
                        public void onSurfaceTextureSizeChanged(SurfaceTexture surface,int width,int height){

                        }

                        @Override
                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface){

                            // Returning false leaves releasing the SurfaceTexture to the app
                            // rather than the view.
                            return false;
                        }

                        @Override
                        public void onSurfaceTextureUpdated(SurfaceTexture surface){

                        }
                    }
            );
        }
    }

    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestCameraPermission(){

        if(Build.VERSION.SDK_INT>=23
                &ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                !=PackageManager.PERMISSION_GRANTED){
            // The 12 is matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,new String[]{
                    Manifest.permission.CAMERA
            },12);
        }
    }

    /**
     * Needs cameraDevice, previewSize and an available surface texture. The builder stays in a
     * field so onTouchEvent can change the crop and resend it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createCameraPreviewSession(){

        try{
            SurfaceTexture texture=textureView.getSurfaceTexture();

            // The texture's buffer is set to the chosen camera output size rather than the view
            // size.
            texture.setDefaultBufferSize(
                    previewSize.getWidth(),
                    previewSize.getHeight()
            );

            Surface surface=new Surface(texture);
            previewRequestBuilder=cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);

            cameraDevice.createCaptureSession(
                    Collections.singletonList(surface),
                    new CameraCaptureSession.StateCallback(){

                        @Override
                        public void onConfigured(CameraCaptureSession session){

                            // The device may have been closed in onPause or by cameraStateCallback
                            // before configuration finished.
                            if(cameraDevice==null){
                                return;
                            }

                            try{
                                previewRequest=previewRequestBuilder.build();
                                // Stored here so zoom and onPause can reach the live session.
                                captureSession=session;
                                captureSession.setRepeatingRequest(previewRequest,
                                        null,backgroundHandler);
                            }catch(Throwable t){
                                t.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session){

                        }
                    },backgroundHandler
            );
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Bearing from the previous fix to the current one, already measured from true north.
     */
    private float computeBearing(){

        // bearingTo gives degrees east of true north in (-180,180], so heading due west yields
        // -90.
        return targetLocation.bearingTo(location);
    }

    /**
     * Called from onResume. rotationSensorRegistered is written only when a registration of the
     * rotation vector is tried.
     */
    private void registerSensors(){

        if(sensorManager!=null){

            if(accelerometer!=null){
                sensorManager.registerListener(this,accelerometer,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }

            // The rotation vector sensor is only used when the magnetometer is unavailable
            if(magnetometer!=null){
                if(!sensorManager.registerListener(this,magnetometer,
                        SensorManager.SENSOR_DELAY_NORMAL)){
                    rotationSensorRegistered=sensorManager.registerListener(
                            this,rotationVectorSensor,
                            SensorManager.SENSOR_DELAY_NORMAL);
                }
            }else{
                if(rotationVectorSensor!=null){
                    rotationSensorRegistered=sensorManager.registerListener(
                            this,rotationVectorSensor,
                            SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
        }
    }

    /**
     * Each present sensor is removed separately; onPause calls this.
     */
    private void unregisterSensors(){

        try{
            if(sensorManager!=null){
                if(accelerometer!=null){
                    sensorManager.unregisterListener(this,accelerometer);
                }

                if(magnetometer!=null){
                    sensorManager.unregisterListener(this,magnetometer);
                }

                if(rotationVectorSensor!=null){
                    sensorManager.unregisterListener(this,rotationVectorSensor);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume(){

        super.onResume();

        if(textureView!=null){
            // Shows the view that onPause hid.
            textureView.setVisibility(View.VISIBLE);
        }

        try{
            // Updates are requested here only while no fix exists; onPause always restarts the
            // tracker.
            if(location==null){
                requestLocationUpdates(6000,20);
            }

            // The camera closed in onPause opens again; before the first open cameraId is unset.
            if(cameraId!=null&&cameraDevice==null){
                openCameraWhenReady();
            }

            // Registered last, so sensors only start after the camera and location setup.
            registerSensors();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy(){

        super.onDestroy();
        // quitSafely lets already queued camera messages finish before the thread ends.
        backgroundHandler.getLooper().quitSafely();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onPause(){

        super.onPause();

        try{
            if(textureView!=null){
                textureView.setVisibility(View.GONE);
            }

            // While paused, the tracker restarts with (60 s, 1000 m), which stops its updates.
            requestLocationUpdates(60000,1000);

            if(captureSession!=null){
                try{
                    // A failure to stop is ignored so that close still runs.
                    captureSession.stopRepeating();
                }catch(Exception ignore){
                }

                // The session is closed before the device below.
                captureSession.close();
                captureSession=null;
            }
        }catch(OutOfMemoryError e){
            e.printStackTrace();
        }

        try{
            if(cameraDevice!=null){
                cameraDevice.close();
                cameraDevice=null;
            }

            if(imageReader!=null){
                imageReader.close();
                imageReader=null;
            }

            // Sensors stop while paused; onResume registers them again.
            unregisterSensors();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
