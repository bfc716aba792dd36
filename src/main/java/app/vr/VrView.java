/*
 * Shows the panorama sphere in a GL surface view that redraws only on request, and rotates it from
 * touch drags and motion sensors. The constructor decodes the configured image and registers the
 * accelerometer. The first accelerometer event sets a starting orientation from gravity and then
 * swaps to the gyroscope, whose readings are summed into small incremental rotations. Touch,
 * accelerometer and gyroscope all go through rotateBy, which updates Orientation, passes its
 * matrix to the sphere and requests a frame.
 */
package app.vr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.widget.Scroller;

import org.w3c.dom.Element;

import app.graphics.BitmapDecoder;
import app.graphics.TouchListener;

/**
 * VrView用于展示VR全景视图
 */
public class VrView extends GlView implements TouchListener, SensorEventListener  
{
	
	private PanoramaSphere sphere; // 全景球对象
	private Orientation orientation; // 空间方位
	private BitmapDecoder imageLoader; // 图片加载器
	private Context context; // 上下文
	private String touchType;  //交互类型，用于配置
	
	private Sensor gyroSensor; //陀螺仪器件
	private Sensor accelSensor; //重力加速度器件
	private float[] gyroAngles = new float[3]; //陀螺仪角度，角度拉出来
	private float lastYaw; //上次左右旋转的角度
	private float lastPitch; //上次上下旋转的角度
	private float accelTimestamp; //最近一次加速度传感器时间戳
	private SensorManager sensorManager;
	private float touchX; //最近一次Touch down的坐标
	private float touchY;
	
	private Scroller scroller;
	
	public VrView(Context context, Element elem, BitmapDecoder imageLoader) 
	{
		super(context);
		
		this.context = context;
		this.imageLoader = imageLoader;
		
		setEGLContextClientVersion(2);
		orientation = new Orientation();
		orientation.setAxis(1, 0, 0);
		sphere = new PanoramaSphere();
		scroller = new Scroller(this.context);
		
		VrRenderer renderer = new VrRenderer();
		renderer.addRenderable(sphere);
		
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		// 仅在绘图数据发生更改时才绘制视图
		
        sensorManager = (SensorManager)getContext().getSystemService(Activity.SENSOR_SERVICE);
        registerAccelerometer();
        // Any failure while decoding the image or reading the attribute makes applyConfig return
        // false, and the constructor ignores that result.
        applyConfig(elem);
	}

	public boolean applyConfig(Element elem) 
	{
		try 
		{
			// Passes the decoded bitmap to the sphere through setVRImage, which also requests a
			// redraw.
			Bitmap bitmap = imageLoader.decodeBitmap(elem);
			setVRImage(bitmap);//加载配置的图片
			
			touchType = elem.getAttribute("touchType");
			return true;
		} 
		catch (Exception e) 
		{
			return false;
		}
	}

	/**
	 * 注册加速度传感器
	 */
	public void registerAccelerometer() 
	{
        //这里注册的是加速度传感器
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // SENSOR_DELAY_GAME delivers events at a rate suited to games, faster than the UI rate.
        sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_GAME);
	}
	
	/**
	 * 注册陀螺仪传感器
	 */
	public void registerGyroscope()
	{
        //这里注册的是陀螺仪传感器
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_GAME);			
	}

	/**
	 * 使图像转动一定的角度
	 */
	public void rotateBy(float x, float y) 
	{
		orientation.rotate(x, y);//转动一定的角度
		sphere.setMatrixBuffer(orientation.getMatrix());//更新转换矩阵到VrRender使用
		requestRedraw();//刷新绘图
	}
	
	/**
	 * 取消注册传感器
	 */
	public void unregisterSensors()
	{
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
	}
	
	/**
	 * 绑定到窗口
	 */
	@Override
	protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		// Detaching unregistered the sensors; a shown view registers the gyroscope again, as
		// showVrView does.
		if (getVisibility() == VISIBLE)
			registerGyroscope();
	}
	
	/**
	 * 从窗口解绑
	 */
	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		unregisterSensors();//解绑的时取消注册传感器
	}
	
	/**
     * 传感器accuracy改变事件
     */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
	}
	
    /**
     * 传感器数值改变事件
     * 先用加速度传感器，再改成陀螺仪，此例为1->4
     */
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		//第一次启动时使用上加速度传感器，设置好图片展示的基准线
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && accelTimestamp == 0)
		{
			float deltaX = event.values[0];
			float deltaY;
			// A negative z means the screen faces down, so y is mirrored around 19.6 (about twice
			// gravity) to keep the angle continuous.
			if (event.values[2] < 0) 
			{
				deltaY = (19.6f - event.values[1]);
			} 
			else 
			{
				deltaY = event.values[1];
			}
			float xAngle = -(deltaX * (float) Math.PI / 19.6f);
			// Upright with the screen facing up (y=9.8, z>0) gives deltaY=9.8 and yAngle = -(pi/2
			// - pi/2) = 0. Lying flat (y=0) gives yAngle = -pi/2. An x reading of 9.8 gives xAngle
			// = -pi/2.
			float yAngle = -((float) Math.PI / 2 - deltaY * (float) Math.PI / 19.6f);
			rotateBy(xAngle, yAngle);//转动到基准线
			this.accelTimestamp = event.timestamp;
			
			//第二次就改成陀螺仪
			unregisterSensors();
			registerGyroscope();
		}
		
		//第二次就改成陀螺仪
		if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
		{
			// The raw gyroscope readings are summed per axis without using event timestamps.
			gyroAngles[0] += event.values[0];
			gyroAngles[1] += event.values[1];//角度拉出来
			gyroAngles[2] += event.values[2];
        	float yaw = (float) Math.toDegrees(gyroAngles[0]) / 14400;
        	float pitch = (float) Math.toDegrees(gyroAngles[1]) / 14400;
        	// Only the change since the previous event is applied. For example, a rise of 1 in the
        	// x sum adds 57.3/14400, about 0.004, to yaw, which becomes a y rotation of about
        	// 0.024.
        	rotateBy(-(pitch - lastPitch) * 10f, (yaw - lastYaw) *6f);
        	lastPitch = pitch;
        	lastYaw = yaw;
		}
	}

	/**
	 * Touch事件传递过来
	 */
	@Override
	public void onTouchDown(float x, float y) 
	{
		touchX = x;
		touchY = y;
	}

	/**
	 * Touch事件传递过来
	 */
	@Override
	public void onTouchMove(float x, float y) 
	{
		// A new drag stops any scroll animation still running.
		if (scroller != null && !scroller.isFinished())
			scroller.abortAnimation();

		float dx = x - touchX;
		float dy = y - touchY;
		// Moves larger than 100 px on either axis are treated as jumps and ignored. The anchor
		// below is still updated, so the next move is measured from here.
		if (Math.abs(dx) > 100 || Math.abs(dy) > 100)
		{
		}
		else
		{
			// 500 px horizontally or 400 px vertically map to one rotation unit. For example,
			// dx=50 gives rx=0.1 and a call to rotateBy(-0.1, ...).
			float rx = dx / 500;
			float ry = dy / 400;
			
			// Steps under 0.02 (dx under 10 px or dy under 8 px) are dropped. Because the anchor
			// moves anyway, these small steps are lost rather than summed.
			if (Math.abs(rx) < 0.02)
				rx = 0;
			
			if (Math.abs(ry) < 0.02)
				ry = 0;
			
			//转成角度成都
			rotateBy(-rx, ry);
		}
		touchX = x;
		touchY = y;
	}

	/**
	 * 设置图片，这里的图片是全景图
	 */
	public void setVRImage(Bitmap bitmap) 
	{
		// The sphere only marks its texture dirty. The upload happens on the GL thread during the
		// frame that requestRedraw schedules.
		sphere.setBitmap(bitmap);//设置给renderable
		requestRedraw();//刷新画面
	}
}
