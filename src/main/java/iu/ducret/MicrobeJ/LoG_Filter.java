package iu.ducret.MicrobeJ;

public class LoG_Filter {
}
