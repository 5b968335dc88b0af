package com.cyvelor.fluidwallpaper.engine;

/**
 * One sprite of a ParticleSystem. position is its centre in clip space (-1..1) and magnitude the
 * half-extent of its shorter side, as QuadRenderer.fillQuad takes them.
 */
public class Particle {
    public float[] position = new float[2];
    public float[] color = new float[3];
    public float magnitude;

    // radians; direction turns by spiral radians per second while the sprite turns by spin
    float direction;
    float speed;
    float spiral;
    float rotation;
    float spin;
    // size change per second, as a fraction of the starting size
    float zoomSpeed;
    float startSize;
    float life;
    float age;

    /**
     * Moves and ages the particle by dt seconds. aspect is the target's width over height, so a
     * step covers the same pixels across as up.
     */
    void update(float dt, float aspect) {
        age += dt;
        direction += spiral * dt;
        rotation += spin * dt;
        position[0] += (float) Math.cos(direction) * speed * dt / aspect;
        position[1] += (float) Math.sin(direction) * speed * dt;
        magnitude = Math.max(0, magnitude + zoomSpeed * startSize * dt);
    }

    boolean isAlive() {
        return age < life;
    }

    /**
     * 1 when born, falling linearly to 0 at the end of its life.
     */
    float fade() {
        return Math.max(0, 1 - age / life);
    }
}
