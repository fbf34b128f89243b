package cn.telvotec.defines;

import cn.telvotec.card.types.AlgorithmId;

/** A signature and the key algorithm that made it. */
public class SignResult {
    public AlgorithmId alg;
    public byte[] data;
}
