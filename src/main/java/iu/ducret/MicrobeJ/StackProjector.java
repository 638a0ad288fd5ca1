package iu.ducret.MicrobeJ;

public class StackProjector {
}
