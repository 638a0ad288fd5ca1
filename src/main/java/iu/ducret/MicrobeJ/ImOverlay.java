package iu.ducret.MicrobeJ;

public class ImOverlay {
}
