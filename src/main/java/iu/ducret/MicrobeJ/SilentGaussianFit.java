package iu.ducret.MicrobeJ;

public class SilentGaussianFit {
}
