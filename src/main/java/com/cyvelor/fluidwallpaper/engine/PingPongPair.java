/*
 * Holds two framebuffer textures that passes alternate between, reading one and writing the other;
 * swap exchanges the roles and release deletes both.
 */
package com.cyvelor.fluidwallpaper.engine;

public class PingPongPair{
    public FrameBufferTexture front;
    public FrameBufferTexture back;

    public PingPongPair(FrameBufferTexture front, FrameBufferTexture back) {
        this.front = front;
        this.back = back;
    }

    public void release(){
        // Nulling each field after deletion makes a second release call do nothing.
        if(front != null){
            front.deleteTexture();
            front = null;
        }
        if(back != null){
            back.deleteTexture();
            back = null;
        }
    }

    public void swap() {
        FrameBufferTexture tmp = front;
        front = back;
        back = tmp;
    }
}
