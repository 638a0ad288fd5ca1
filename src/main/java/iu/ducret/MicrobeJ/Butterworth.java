package iu.ducret.MicrobeJ;

public class Butterworth {
}
