package iu.ducret.MicrobeJ;

public class Fit {
}
