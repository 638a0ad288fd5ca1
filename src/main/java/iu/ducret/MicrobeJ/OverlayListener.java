package iu.ducret.MicrobeJ;

public interface OverlayListener {
}
