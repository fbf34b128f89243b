package cn.telvotec.defines;

import cn.telvotec.card.types.AlgorithmId;

/** A signature, the key algorithm that made it and the digest it signs. */
public class SignResult {
    public AlgorithmId alg;
    public HashAlg hashAlg;
    public byte[] data;
}
