package iu.ducret.MicrobeJ;

public class TypeParameters {
}
