/*
 * Picks and builds the keyguard OpenGL view from an effect element's XML children. It walks the
 * direct child nodes in document order, and the first element named SnowEffect, RainEffect or
 * ParticleFollowEffect (case-insensitive) gets its matching renderer. That renderer is wrapped in
 * a KeyguardGLView on the root's engine context. Any later matching children are ignored.
 */
package com.zennevo.uiengine.keyguard.opengl.view;

import com.zennevo.uiengine.keyguard.opengl.render.ParticleHandRender;
import com.zennevo.uiengine.keyguard.opengl.render.RainRender;
import com.zennevo.uiengine.keyguard.opengl.render.SnowRender;

import app.core.EngineWidgetRoot;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class KeyguardGLSurfaceViewFactory
{
	public static KeyguardGLView createKeyguardGLSurfaceView(
			Element effectElement, EngineWidgetRoot engineWidgetRoot)
	{
		NodeList nodeList = effectElement.getChildNodes();
		int size = nodeList.getLength();
		for (int i = 0; i < size; i++)
		{
			Node node = nodeList.item(i);
			// Text, comment and other non-element children are skipped, so whitespace between tags
			// does not stop the scan.
			if (node.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}

			if (node.getNodeName().equalsIgnoreCase("SnowEffect"))
			{

				SnowRender render =new SnowRender(engineWidgetRoot,node);
				return new KeyguardGLView(
						 engineWidgetRoot.getEngineContext(),render);
			}
			else if (node.getNodeName()
					.equalsIgnoreCase("RainEffect"))
			{
				RainRender render =new RainRender(engineWidgetRoot,node);
				return new KeyguardGLView(
						 engineWidgetRoot.getEngineContext(),render);
			}
			else if (node.getNodeName().equalsIgnoreCase("ParticleFollowEffect"))
			{
				ParticleHandRender render =new ParticleHandRender(engineWidgetRoot,node);
				return new KeyguardGLView( engineWidgetRoot.getEngineContext(),render);
			}
		}
		// Reached when no child element has one of the three names, including when the effect
		// element has no children, so callers must handle null.
		return null;
	}
}
