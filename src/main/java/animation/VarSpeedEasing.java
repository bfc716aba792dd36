/*
 * Maps a 0..1 progress to an eased progress: applyVarSpeed splits a flag into a curve family and a
 * direction, the public family methods pick In, Out or InOut, and the private functions compute
 * the curve. Back and Elastic pass below 0 or above 1, so interpolated values overshoot their key
 * frames.
 */
package animation;

import app.util.EngineLog;

public class VarSpeedEasing {
	private float sineIn(float t) {
		return (float) (1 - Math.cos(t * (Math.PI) / 2));
	}

	private float sineInOut(float t) {
		return (float) ((1 - Math.cos(t * (Math.PI))) * 0.5);
	}

	private float sineOut(float t) {
		return (float) Math.sin(t * (Math.PI) / 2);
	}

	private float quadIn(float t) {
		return t * t;
	}

	/**
	 * InOut curves double t and apply the In curve to the first half and a mirrored Out curve to
	 * the second, each scaled by 0.5; e.g. t 0.75 becomes 1.5, then 0.5, and yields 0.875.
	 */
	private float quadInOut(float t) {
		t *= 2;
		if (t < 1) {
			return 0.5f * t * t;
		} else {
			--t;
			return -0.5f * (t * (t - 2) - 1);
		}
	}

	private float quadOut(float t) {
		return (2 - t) * t;
	}

	private float cubicIn(float t) {
		return t * t * t;
	}

	private float cubicInOut(float t) {
		t *= 2;
		if (t < 1) {
			return 0.5f * t * t * t;
		} else {
			return 0.5f * ((t -= 2) * (t) * (t) + 2);
		}
	}

	private float cubicOut(float t) {
		return (t - 1) * (t - 1) * (t - 1) + 1;
	}

	private float quartIn(float t) {
		return t * t * t * t;
	}

	private float quartInOut(float t) {
		t *= 2;
		if (t < 1) {
			return 0.5f * t * t * t * t;
		} else {
			return -0.5f * (((t -= 2) * t * t * t) - 2);
		}
	}

	/**
	 * Out form: 1 - (t - 1)^4, rising fast and flattening at 1.
	 */
	private float quartOut(float t) {
		return -((t = t - 1) * t * t * t - 1);
	}

	private float quintIn(float t) {
		return t * t * t * t * t;
	}

	private float quintInOut(float t) {
		t *= 2;
		if (t < 1) {
			return 0.5f * t * t * t * t * t;
		} else {
			return 0.5f * ((t -= 2) * t * t * t * t + 2);
		}
	}

	private float quintOut(float t) {
		return ((t = t - 1) * t * t * t * t + 1);
	}

	private float expoIn(float t) {
		// Explicit 0 because 2 to the power -10 is about 0.000977, not 0.
		return t == 0 ? 0 : (float) Math.pow(2, 10 * (t - 1));
	}

	private float expoInOut(float t) {
		if (t == 0) {
			return 0;
		}

		if (t == 1) {
			return 1;
		}

		t *= 2;
		if (t < 1) {
			return (float) (0.5 * Math.pow(2, 10 * (t - 1)));
		}
		return (float) (0.5 * (2 - Math.pow(2, -10 * (t - 1))));
	}

	private float expoOut(float t) {
		// Explicit 1 for the same reason at the end of the curve.
		return t == 1 ? 1 : (float) (1 - Math.pow(2, -10 * t));
	}

	private float circIn(float t) {
		return (float) (1 - Math.sqrt(1 - t * t));
	}

	private float circInOut(float t) {
		t *= 2;
		if (t < 1) {
			return (float) (0.5 * (1 - Math.sqrt(1 - t * t)));
		}
		return (float) (0.5 * (Math.sqrt(1 - (t -= 2) * t) + 1));
	}

	private float circOut(float t) {
		return (float) Math.sqrt(1 - (t = t - 1) * t);
	}

	private float elasticIn(float t) {
		if (t == 0) {
			return 0;
		}
		if (t == 1) {
			return 1;
		}

		// asin(1) is pi/2, so s is p/4, here 0.075, the phase shift for the 0.3 period.
		float p = .3f, s = p / (2 * (float) Math.PI)
				* (float) Math.asin(1), a = 1;

		return (float) -(a * Math.pow(2, 10 * (t -= 1)) * Math
				.sin((t - s) * (2 * Math.PI) / p));
	}

	private float elasticInOut(float t) {

		if (t == 0) {
			return 0;
		}

		t *= 2;
		if (t >= 2) {
			return 1;
		}

		// Wider 0.45 period for the two-sided curve; t at or past 2 after doubling has already
		// returned exactly 1.
		float p = 0.45f, a = 1, s = p / 4;

		if (t < 1) {
			t -= 1;
			return (float) (-0.5 * (a * Math.pow(2, 10 * (t)) * Math
					.sin((t - s) * (2 * Math.PI) / p)));
		}

		return (float) (a * Math.pow(2, -10 * (t -= 1)) * Math.sin((t - s)
				* (2 * Math.PI) / p) * 0.5 + 1);
	}

	private float elasticOut(float t) {
		if (t == 0) {
			return 0;
		}
		if (t == 1) {
			return 1;
		}

		float p = .3f, s = p / (2 * (float) Math.PI)
				* (float) Math.asin(1), a = 1;

		return (float) (a * Math.pow(2, -10 * t) * Math
				.sin((t - s) * (2 * Math.PI) / p) + 1);
	}

	private float backIn(float t) {
		float s = 1.70158f;
		// t 0.5 gives 0.25 * (2.70158 * 0.5 - 1.70158), about -0.088, so the curve dips below 0
		// before rising.
		return t * t * ((s + 1) * t - s);
	}

	private float backInOut(float t) {
		float s = 1.70158f * 1.525f;
		if ((t *= 2) < 1) {
			return 0.5f * (t * t * ((s + 1) * t - s));
		}
		return 0.5f * ((t -= 2) * t * ((s + 1) * t + s) + 2);
	}

	private float backOut(float t) {
		float s = 1.70158f;
		return (t -= 1) * t * ((s + 1) * t + s) + 1;
	}

	private float bounceIn(float t) {
		// In is Out mirrored in both time and value.
		return 1 - bounceOut(1 - t);
	}

	private float bounceInOut(float t) {
		t *= 2;
		if (t < 1) {
			return 0.5f * (1 - bounceOut(1 - t));
		} else {
			return 0.5f * (bounceOut(t - 1) + 1);
		}
	}

	/**
	 * Four parabolas split at 1/2.75, 2/2.75 and 2.5/2.75; the second to fourth bottom out at
	 * 0.75, 0.9375 and 0.984375, and at t 1 the last gives 7.5625 * 0.0455 squared + 0.984375 = 1.
	 */
	private float bounceOut(float t) {

		if (t < (1 / 2.75f)) {
			return (7.5625f * t * t);
		} else if (t < (2 / 2.75f)) {
			return (7.5625f * (t -= (1.5f / 2.75f)) * t + 0.75f);
		} else if (t < (2.5 / 2.75)) {
			return (7.5625f * (t -= (2.25f / 2.75f)) * t + 0.9375f);
		} else {
			return (7.5625f * (t -= (2.625f / 2.75f)) * t + 0.984375f);
		}
	}

	
	/**
	 * The flag must contain "Fun" to pick a curve; without it a warning is logged and t is
	 * returned unchanged.
	 */
	public float applyVarSpeed(String varSpeedFlag, float t){
		
		int index=varSpeedFlag.indexOf("Fun");
		if(index<0){
			EngineLog.warning("VarSpeedFun", "VarSpeedFlag is not right.");
			return t;
		}

		String cateflag = varSpeedFlag.substring(0, index);
		// The type starts four characters after "Fun" begins, skipping one character after it:
		// "QuadFun_Out" gives category "Quad" and type "Out". At least one character must follow
		// "Fun", or substring throws StringIndexOutOfBoundsException.
		String typeflag = varSpeedFlag.substring(index+4);
		
		// Families are matched by prefix in this order; an unknown family returns t unchanged.
		if(cateflag.startsWith("Sine")){
			return sineEase(typeflag, t);
		}else if(cateflag.startsWith("Quad")){
			return quadEase(typeflag, t);
		}else if(cateflag.startsWith("Cubic")){
			return cubicEase(typeflag, t);
		}else if(cateflag.startsWith("Quart")){
			return quartEase(typeflag, t);
		}else if(cateflag.startsWith("Quint")){
			return quintEase(typeflag, t);
		}else if(cateflag.startsWith("Expo")){
			return expoEase(typeflag, t);
		}else if(cateflag.startsWith("Circ")){
			return circEase(typeflag, t);
		}else if(cateflag.startsWith("Back")){
			return backEase(typeflag, t);
		}else if(cateflag.startsWith("Elastic")){
			return elasticEase(typeflag, t);
		}else if(cateflag.startsWith("Bounce")){
			return bounceEase(typeflag, t);
		}
		
		
		return t;
	}
	
	/**
	 * Each family method treats exactly "In" and "Out" as those directions and any other type,
	 * including empty, as InOut.
	 */
	public float sineEase(String typeflag, float t){
		if(typeflag.equals("In")){
			return sineIn(t);
		}else if(typeflag.equals("Out")){
			return sineOut(t);
	}else{
			return sineInOut(t);
		}
	}
	
	public float backEase(String typeflag, float t){
		if(typeflag.equals("In")){
			return backIn(t);
		}else if(typeflag.equals("Out")){
			return backOut(t);
		}else{
			return backInOut(t);
		}
	}
	
	public float bounceEase(String typeflag, float t){
		if(typeflag.equals("In")){
			return bounceIn(t);
		}else if(typeflag.equals("Out")){
			return bounceOut(t);
		}else{
			return bounceInOut(t);
		}
	}
	
	public float circEase(String typeflag, float t){
		if(typeflag.equals("In")){
			return circIn(t);
		}else if(typeflag.equals("Out")){
			return circOut(t);
		}else{
			return circInOut(t);
		}
	}
	
	public float cubicEase(String typeflag, float t){
		if(typeflag.equals("In")){
			return cubicIn(t);
		}else if(typeflag.equals("Out")){
			return cubicOut(t);
		}else{
			return cubicInOut(t);
		}
	}
	
	public float elasticEase(String typeflag, float t){
		if(typeflag.equals("In")){
			return elasticIn(t);
		}else if(typeflag.equals("Out")){
			return elasticOut(t);
		}else{
			return elasticInOut(t);
		}
	}
	
	public float expoEase(String typeflag, float t){
		if(typeflag.equals("In")){
			return expoIn(t);
		}else if(typeflag.equals("Out")){
			return expoOut(t);
		}else{
			return expoInOut(t);
		}
	}
	
	public float quadEase(String typeflag, float t){
		if(typeflag.equals("In")){
			return quadIn(t);
		}else if(typeflag.equals("Out")){
			return quadOut(t);
		}else{
			return quadInOut(t);
		}
	}
	
	public float quartEase(String typeflag, float t){
		if(typeflag.equals("In")){
			return quartIn(t);
		}else if(typeflag.equals("Out")){
			return quartOut(t);
		}else{
			return quartInOut(t);
		}
	}
	
	public float quintEase(String typeflag, float t){
		if(typeflag.equals("In")){
			return quintIn(t);
		}else if(typeflag.equals("Out")){
			return quintOut(t);
		}else{
			return quintInOut(t);
		}
	}
}
