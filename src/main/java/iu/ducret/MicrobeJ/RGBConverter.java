package iu.ducret.MicrobeJ;

public class RGBConverter {
}
