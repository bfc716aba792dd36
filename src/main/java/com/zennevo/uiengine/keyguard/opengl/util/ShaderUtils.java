/*
 * Turns GLSL source into OpenGL shader and program objects, and loads shader text from assets.
 * Each GL call acts on the context current on the calling thread, and every builder logs the GL
 * info log and returns 0 on failure. createProgram compiles both stages itself through loadShader.
 * linkProgram joins shaders compiled earlier by compileVertexShader and compileFragmentShader.
 */
package com.zennevo.uiengine.keyguard.opengl.util;

import static android.opengl.GLES30.*;

import android.content.Context;

import app.util.EngineLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ShaderUtils {
	private static final String TAG = "ShaderUtils";

	public static int compileFragmentShader(String shaderCode) {
		return compileShader(GL_FRAGMENT_SHADER, shaderCode);
	}

	/**
	 * glCreateShader returns 0 when it cannot create an object, so 0 doubles as the failure value
	 * for callers.
	 */
	private static int compileShader(int type, String shaderCode) {
		final int shaderId = glCreateShader(type);
		if (shaderId == 0) {
			return 0;
		}
		glShaderSource(shaderId, shaderCode);
		glCompileShader(shaderId);
		final int[] compileStatus = new int[1];
		glGetShaderiv(shaderId, GL_COMPILE_STATUS, compileStatus, 0);
		// A status of 0 means compilation failed; the info log is read before the shader is
		// deleted, since it is gone afterwards.
		if (compileStatus[0] == 0) {
			EngineLog.warning(TAG, glGetShaderInfoLog(shaderId));
			glDeleteShader(shaderId);
			return 0;
		}
		return shaderId;
	}

	public static int compileVertexShader(String shaderCode) {
		return compileShader(GL_VERTEX_SHADER, shaderCode);
	}

	public static int createProgram(String vertexShaderCode, String fragmentShaderCode) {
		int vertexShaderId = loadShader(GL_VERTEX_SHADER, vertexShaderCode);
		if (vertexShaderId == 0) {
			return 0;
		}
		// The fragment stage is only compiled once the vertex stage has succeeded.
		int fragmentShaderId = loadShader(GL_FRAGMENT_SHADER, fragmentShaderCode);
		if (fragmentShaderId == 0) {
			return 0;
		}
		final int programId = glCreateProgram();
		if (programId == 0) {
			return programId;
		}
		glAttachShader(programId, vertexShaderId);
		glAttachShader(programId, fragmentShaderId);
		glLinkProgram(programId);
		final int[] linkStatus = new int[1];
		glGetProgramiv(programId, GL_LINK_STATUS, linkStatus, 0);
		// On link failure the program is deleted and 0 returned; on success its id is returned.
		if (linkStatus[0] != GL_TRUE) {
			EngineLog.error(TAG, "Could not link program:"+ glGetProgramInfoLog(programId));
			glDeleteProgram(programId);
			return 0;
		} else {
			return programId;
		}
	}
    public static String getShader(Context context, String shaderPath) {
        InputStream is = null;
        String result = "";
        int length = 0;
        try {
            is = context.getAssets().open(shaderPath);
            // The buffer is sized from the byte count the asset stream reports, passed to a single
            // read and decoded as UTF-8.
            length = is.available();
            byte[] buffer = new byte[length];
            is.read(buffer);
            result = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // On an IOException the warning is logged and the empty initial result is returned
            // instead of throwing.
            EngineLog.warning(TAG, e.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
					EngineLog.warning(TAG, e.toString());
                }
            }
        }
        return result;
    }

	public static int linkProgram(int verShader, int fragShader) {
		final int programId = glCreateProgram();
		if (programId == 0) {
			return 0;
		}
		glAttachShader(programId, verShader);
		glAttachShader(programId, fragShader);
		glLinkProgram(programId);
		final int[] linkStatus = new int[1];
		glGetProgramiv(programId, GL_LINK_STATUS, linkStatus, 0);
		if (linkStatus[0] == 0) {
			EngineLog.warning(TAG, glGetProgramInfoLog(programId));
			glDeleteProgram(programId);
			return 0;
		}
		return programId;
	}

	public static int loadShader(int type, String shaderCode) {
		final int shaderId = glCreateShader(type);
		if (shaderId == 0) {
			return shaderId;
		}
		glShaderSource(shaderId, shaderCode);
		glCompileShader(shaderId);
		final int[] compileStatus = new int[1];
		glGetShaderiv(shaderId, GL_COMPILE_STATUS, compileStatus, 0);
		if (compileStatus[0] == 0) {
			// The type logged is the number of the GL enum passed in.
			EngineLog.error(TAG, "Could not compile shader:"+ type);
			EngineLog.error(TAG, "GLES20 Error:"+ glGetShaderInfoLog(shaderId));
			glDeleteShader(shaderId);
			return 0;
		}
		return shaderId;
	}
}
