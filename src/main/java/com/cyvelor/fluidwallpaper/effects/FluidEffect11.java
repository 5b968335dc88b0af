package com.cyvelor.fluidwallpaper.effects;

/**
 * The plain fluid effect of preset 1 and the default of createEffect. Everything is FluidBase's;
 * ColorfulFluidEffect2, FluidEffect10 and FluidSimEffect build on it under this name.
 */
public class FluidEffect11 extends FluidBase {
}
