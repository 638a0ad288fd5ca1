package iu.ducret.MicrobeJ;

public class ThresholdParameter {
}
