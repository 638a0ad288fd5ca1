package iu.ducret.MicrobeJ;

public class ImSignal {
}
