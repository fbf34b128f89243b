/*
 * Exposes smart card operations as methods that return a long status (0 on success) and fill
 * result holders the caller supplies. setCardReader builds an EidCardApi2 session through
 * ReaderSessionFactory, and most work is delegated to that session. Every other public method
 * first calls sessionStatus, which returns 3759276053L until setCardReader has run and again after
 * close clears the session. Most operations also pass checkAuthorized, which asks the session
 * whether the selected application is valid. readFinancialCard and readCardNumber send raw APDUs
 * and parse the replies here, and parseCertificate decodes a certificate from the card through
 * certToJson.
 */
package cn.telvotec.card;

import cn.telvotec.card.types.CertRef;
import cn.telvotec.card.types.CryptoUsage;
import cn.telvotec.card.types.PinReference;
import cn.telvotec.apdu.ByteUtil;
import cn.telvotec.apdu.Logger;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.CertInfo;
import cn.telvotec.defines.FinancialCardInfo;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.RandomLen;
import cn.telvotec.defines.StringResult;
import cn.telvotec.reader.CardReader;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import org.json.JSONException;
import org.json.JSONObject;

public class EidCardApi {

	public EidCardApi() {
	}

	/**
	 * Gate for most card operations: sessionCheck must pass, and session.isAppValid must succeed
	 * and report true. A failing isAppValid call passes its own code through, while a successful
	 * call that reports false gives 3759276096L.
	 */
	final long checkAuthorized() {
		long retval = 0;

		retval = sessionCheck();
		if (0 == retval) {
			BoolResult appValid = new BoolResult();

			retval = session.isAppValid(appValid);
			if (0 == retval) {
				if (!appValid.result)
					retval = 3759276096L;
				else
					retval = 0;
			}
		}

		return retval;
	}

	/**
	 * Drops both references, so every later call fails the session check until setCardReader builds
	 * a new session.
	 */
	public final long close(int InputLen) {
		long retval = 0;

		retval = sessionStatus();
		if (0 == retval) {
			// Only the session's presence is checked here, not application validity. The status of
			// session.close is not kept, so 0 is returned once sessionStatus passes.
			session.close();

			session = null;
			sessionFactory = null;
		}

		return retval;
	}
	
	public final long verifyPin(PinReference pinRef,
			String pinVal,
			PinResult resultVal,
			int InputLen) {
		long retval = 0;
		
		retval = checkAuthorized();
		if ( 0 == retval) 
			retval = session.verifyPin(pinRef, pinVal, resultVal);
		
		return retval;
	}
	
	public final long changePin(PinReference pinRef, 
			String oldPin,
			String newPin,
			PinResult resultVal,
			int InputLen) {
		long retval = 0;
		
		retval = checkAuthorized();
		if ( 0 == retval) {
			// A null resultVal is replaced with a local PinResult so the session always gets a
			// holder; what the session records there never reaches the caller, who sees only the
			// status.
			if (resultVal == null) {
				resultVal = new PinResult();
				retval = session.changePin(pinRef, oldPin, newPin, resultVal);
			} else {
				retval = session.changePin(pinRef, oldPin, newPin, resultVal);
			}
		}
		
		return retval;
	}

	public final long queryAbility(AbilityInfo abilityInfo) {
		long retval = 0;

		retval = checkAuthorized();
		if (0 == retval) {
			// 3759276037L is the code this class returns for a null or unusable argument.
			if (null == abilityInfo)
				retval = 3759276037L;
			else
				retval = session.getAbility(abilityInfo);
		}

		return retval;
	}

	public final long selectApp(AppInfo appInfo) {
		long retval = 0;

		retval = checkAuthorized();
		if (0 == retval) {
			if (null == appInfo) {
				retval = 3759276037L;
			} else {
				retval = session.getAppInfo(appInfo);
			}
		}

		return retval;
	}

	/**
	 * Uses sessionCheck rather than checkAuthorized because it reports the validity flag itself:
	 * isAppValid writes it into boolResult, and false is not turned into an error.
	 */
	public final long checkStatus(BoolResult boolResult) {
		long retval = 0;

		retval = sessionCheck();
		if (0 == retval) {
			if (null == boolResult) {
				retval = 3759276037L;
			} else {
				retval = session.isAppValid(boolResult);
			}
		}

		return retval;
	}

	/**
	 * Probes for a payment application with raw APDUs. The commands in cmds are sent in turn, and
	 * once one succeeds the commands in cards are tried in order. The index of the first card
	 * command to succeed sets the card type (0 debit, 1 credit, 2 semi-credit, 3 cash) and marks
	 * cardInfo OK.
	 */
	public final long readFinancialCard(FinancialCardInfo cardInfo) {
		long retval = 0;

		retval = sessionCheck();
		if (0 == retval) {
			if (null == cardInfo) {
				retval = 3759276037L;
			} else {
				ByteResult cmdResult = null;
				ByteResult cmdRespData = null;
				String []cmds = {
						"00A404000E315041592E5359532E4444463031",
						"00A404000E325041592E5359532E4444463031",
				};
				
				String []cards = {
						"00A4040008A000000333010101",
						"00A4040008A000000333010102",
						"00A4040008A000000333010103",
						"00A4040008A000000333010106",
				};
				boolean cardSelected = false;
				
				cmdResult = new ByteResult();
				cmdRespData = new ByteResult();
				
				// Reset comes before probing, so a failed probe leaves cardInfo in its reset state
				// and not holding an earlier result.
				cardInfo.reset();
				
				// The labelled break below ends both loops once the last card selection fails, so
				// after a directory select succeeds with no matching card, the second directory
				// command is never sent. The return value is the status of the last APDU sent.
				outter: for (int i = 0; i < cmds.length && !cardSelected; ++i) {
					retval = session.sendApdu(ByteUtil.hexToBytes(cmds[i]), cmdResult, cmdRespData);						
					if (0 != retval) {
						// status word 0x6700 (wrong length): resend with Le appended
						if (0x6700L == (retval & 0xffffL)) {
							// The padded command is written back into the array and sent once
							// more. For example, a 19-byte command becomes 20 bytes with a
							// trailing 00. The arrays are rebuilt on each call, so the padding
							// does not carry over to the next call.
							cmds[i] += "00";
							
							retval = session.sendApdu(ByteUtil.hexToBytes(cmds[i]), cmdResult, cmdRespData);
						}
					}
					if (0 != retval)
						if (i == cmds.length - 1) {
							break;
						} else
							continue;
					for (int j = 0; j < cards.length; ++j) {
						retval = session.sendApdu(ByteUtil.hexToBytes(cards[j]), cmdResult, cmdRespData);						
						if (0 != retval) {
							if (0x6700L == (retval & 0xffffL)) {
								cards[j] += "00";
								
								retval = session.sendApdu(ByteUtil.hexToBytes(cards[j]), cmdResult, cmdRespData);
							}
						}
						if (0 != retval)
							if (j == cards.length - 1) {
								break outter;
							} else
								continue;
						// Setting cardSelected ends the outer loop and the break below ends this
						// one, so the method returns 0 with the type chosen from j.
						cardSelected = true;
						cardInfo.setIsOK(true);
						if ( 0 == j)
							cardInfo.setCardType(FinancialCardInfo.CardType.TYPE_DEBIT_CARD);
						else if ( 1 == j )
							cardInfo.setCardType(FinancialCardInfo.CardType.TYPE_CREDIT_CARD);
						else if ( 2 == j )
							cardInfo.setCardType(FinancialCardInfo.CardType.TYPE_SEMI_CREDIT_CARD);
						else if ( 3 == j )
							cardInfo.setCardType(FinancialCardInfo.CardType.TYPE_CASH_CARD);
						
						break;
					}
				}
			}
		}

		return retval;
	}

	public final long hashInit(HashAlg hashAlg, int InputLen) {
		long retval = 0;

		retval = checkAuthorized();
		if (0 == retval) {
			if (null == hashAlg)
				retval = 3759276037L;
			else
				retval = session.initHash(hashAlg, 12288);
		}

		return retval;
	}

	public final long hashUpdate(HashAlg hashAlg, byte[] data) {
		long retval = 0;

		retval = checkAuthorized();
		if (0 == retval) {
			if ((null == hashAlg) || (null == data))
				retval = 3759276037L;
			else
				retval = session.hashData(hashAlg, data);
		}

		return retval;
	}

	/**
	 * result.data must already be a non-empty array. The holder itself goes to hashDataWithResult,
	 * so how the digest lands in it depends on the session.
	 */
	public final long hashFinal(HashAlg hashAlg, byte[] data, ByteResult result) {
		long retval = 0;

		retval = checkAuthorized();
		if (0 == retval) {
			if ((null == hashAlg) || (null == data) || (null == result)
					|| (null == result.data) || (result.data.length <= 0))
				retval = 3759276037L;
			else
				retval = session.hashDataWithResult(hashAlg, data, result);
		}

		return retval;
	}

	public final long getPinLenRange(PinLenRange pinLenRange, int InputLen) {
		long retval = 0;

		retval = checkAuthorized();
		if (0 == retval) {
			if (null == pinLenRange)
				retval = 3759276037L;
			else
				retval = session.getPinLenRange(pinLenRange);
		}

		return retval;
	}

	public final long generateRandom(RandomLen randomLen, ByteResult result,
			int InputLen) {
		long retval = 0;

		retval = checkAuthorized();
		if (0 == retval) {
			if ((null == randomLen) || (null == result))
				retval = 3759276037L;
			else {
				ArrayList<Byte> data = new ArrayList<Byte>();

				retval = session.getRandom(randomLen, data);

				if (0 == retval) {
					// The new array is sized to the list the session filled, so any buffer the
					// caller placed in result.data is not written into. On failure result.data is
					// left untouched.
					result.data = new byte[data.size()];
					for (int i = 0; i < data.size(); ++i)
						result.data[i] = data.get(i);
				}

			}
		}

		return retval;
	}

	/**
	 * Hex position of tag in a record, found tag by tag inside its 70 template (one- or two-byte
	 * tags, lengths up to 81 xx), or -1.
	 */
	private static int findTag(String record, String tag) {
		// Skips the template header: '7081' with its length byte is 6 hex chars, '70' with a short
		// length is 4, and a record without either header is scanned from 0.
		int pos = record.startsWith("7081") ? 6 : record.startsWith("70") ? 4 : 0;
		// A record cut off mid-element makes substring or parseInt throw. The calls in
		// readCardNumber sit inside the try whose catch sets 3759276033L.
		while (pos + 4 <= record.length()) {
			// A first tag byte whose low five bits are all set, such as 9F, starts a two-byte tag
			// of 4 hex chars. Tags 57 and 5A are one byte.
			int tagLen = (Integer.parseInt(record.substring(pos, pos + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
			if (tag.length() == tagLen && record.startsWith(tag, pos))
				return pos;
			int len = Integer.parseInt(record.substring(pos + tagLen, pos + tagLen + 2), 16);
			// The 81 long form keeps the length in the next byte, and adding 1 makes the step
			// below skip that byte as well. Example: 9F1F 81 90 gives len 145 and a step of 4 + 2
			// + 290 = 296 hex chars. A short 57 13 at pos 4 steps to 4 + 2 + 2 + 38 = 46.
			if (len == 0x81)
				len = Integer.parseInt(record.substring(pos + tagLen + 2, pos + tagLen + 4), 16) + 1;
			pos += tagLen + 2 + 2 * len;
		}
		return -1;
	}

	/**
	 * For each application select it looks for tag 57 in the first record and takes the digits
	 * before D. If that gives nothing, it reads a second record and takes tag 5A up to the first
	 * F. The first number found is stored and returned at once with status 0.
	 */
	public final long readCardNumber(StringResult cardNo, int InputLen) {
		long retval = 0;

		retval = sessionCheck();
		if (0 == retval) {
			if (null == cardNo)
				retval = 3759276037L;
			else {
				// Clearing it up front means status 0 with an empty cardNo.data is possible. That
				// happens when every step for the last application succeeds but neither record
				// holds a number.
				cardNo.data = "";
				ByteResult responseData = new ByteResult();
				ByteResult responseHead = new ByteResult();
				byte[] selectCommand = ByteUtil.hexToBytes("00A4040008A000000333010101");
				byte[] commands = null;

				// 第一步，根据指定的AID末字节选中支持金融标准的银行卡
				int i = 0;
				byte[] aidSuffixes = { 0x01, 0x02, 0x06 };
				retval = 3759276033L;
				for (i = 0; i < aidSuffixes.length; ++i) {
					// Only the command's last byte changes, so the passes send the same select
					// ending in 01, 02 and then 06.
					selectCommand[selectCommand.length - 1] = aidSuffixes[i];
					retval = session.sendApdu(selectCommand, responseData,
							responseHead);
					if (0 == retval) {
						// P2 0x0C is (1 << 3) | 4, which reads record 1 of SFI 1; 0x1C further down is
						// (3 << 3) | 4, record 1 of SFI 3.
						commands = ByteUtil.hexToBytes("00B2010C00");
						retval = session.sendApdu(commands, responseData,
								responseHead);
						if (0 == retval) {
							String temp = ByteUtil.toHex(responseData.data,
									responseData.data.length);
							String number = "";
							try {
								// tag 57: track 2 equivalent data, card number ends at 'D'
								int nPos = findTag(temp, "57");

								if (-1 != nPos) {
									// Only a one-byte length is read here; an 81 long-form header
									// would give 129, above the 20 limit.
									int nLen = Integer.valueOf(temp.substring(
											nPos + 2, nPos + 4), 16);
									// An oversized tag 57 jumps straight to the next application
									// without trying the second record.
									if (nLen > 20)
										continue;
									try {
										String track2 = temp.substring(nPos + 4,
												nPos + 4 + 2 * nLen);
										// Example: track2 "1234567890123456D2..." yields
										// "1234567890123456". Without a D, or with a value shorter
										// than its length claims, control falls to the second
										// record.
										int sepPos = track2.indexOf("D");
										if (-1 != sepPos) {
											number = track2.substring(0, sepPos);
											if ((null != number) && !number.equals("")) {
												cardNo.data = number;
												return retval;
											}
										}
									} catch (IndexOutOfBoundsException e) {
										number = "";
									}
								}

								if ((null == number) || (number.equals(""))) {
									commands = ByteUtil.hexToBytes("00b2011c00");
									retval = session.sendApdu(commands, responseData,
											responseHead);

									if (0 == retval) {
										String record = ByteUtil.toHex(responseData.data,
												responseData.data.length);
										// tag 5A: card number padded with 'F'
										int panPos = findTag(record, "5A");

										if (-1 != panPos) {
											try {
												int panLen = Integer.valueOf(record.substring(
														panPos + 2, panPos + 4), 16);
												if (panLen <= 20) {
													String nRetValue = record.substring(panPos + 4,
															panPos + 4 + 2 * panLen);
													// a number of even digit count has no 'F' pad
													int padPos = nRetValue.indexOf("F");
													// For example, "123456789012345F" has padPos 15 and
													// yields "123456789012345", while "1234567890123456"
													// has no F and is kept whole.
													String pan = -1 == padPos ? nRetValue : nRetValue.substring(0, padPos);
													if ((null != pan) && !pan.equals("")) {
														cardNo.data = pan;
														return retval;
													}
												}
											} catch (IndexOutOfBoundsException e) {
											}
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								// The loop then goes on to the next application, whose select
								// replaces this code.
								retval = 3759276033L;
							}
						}
					}
				}
			}
		}

		return retval;
	}
	
	/**
	 * Replaces any existing factory and session without closing the old session. A null reader
	 * leaves both fields as they were. A null from createSession is still stored, so later calls
	 * fail sessionStatus.
	 */
	public final long setCardReader(CardReader reader) {
		long retval = 0;
		
		if (null == reader) {
			retval = 3759276037L;
		} else {
			sessionFactory = new ReaderSessionFactory( reader );
			session = sessionFactory.createSession();
			if (null == session) {
				retval = 3759276035L;
			}
		}
		
		return retval;
	}
	
	/**
	 * Passes certRef to session.readPublicKey; a null bindingId or cryptoAlg is not checked here.
	 */
	public final long readPublicKey(byte[] bindingId, CryptoUsage cryptoAlg, CertRef certRef,
			int InputLen) {
		long retval = 0;

		retval = checkAuthorized();
		if (0 == retval) {
			if (null == certRef)
				retval = 3759276037L;
			else
				retval = session.readPublicKey(bindingId, cryptoAlg, certRef);
		}

		return retval;
	}

	/**
	 * bindingId is passed to the card as the certificate selector, and x509.data is replaced with
	 * what the card returns.
	 */
	public final long readCertificate(byte[] bindingId, CryptoUsage cryptoAlg, ByteResult x509,
			int InputLen) {
		long retval = 0;

		retval = checkAuthorized();
		if (0 == retval) {
			if ((null == bindingId) || (bindingId.length == 0) || (null == cryptoAlg) || (null == x509))
				retval = 3759276037L;
			else {
				ArrayList<Byte> cert = new ArrayList<Byte>();

				retval = session.readCertificate(bindingId, cryptoAlg, cert);
				if (0 == retval) {
					// On success x509.data becomes a new array sized to the certificate; on
					// failure it keeps whatever it held.
					x509.data = new byte[cert.size()];
					for (int i = 0; i < cert.size(); ++i)
						x509.data[i] = cert.get(i);
				}
			}
		}

		return retval;
	}

	public final long parseCertificate(byte[] bindingId, CryptoUsage alg, CertInfo certInfo) {
		long retval = 0;

		retval = checkAuthorized();
		if (0 == retval) {
			// alg is not checked here, but a null alg makes readCertificate return the same
			// argument code.
			if ((null == bindingId) || (bindingId.length == 0) || (null == certInfo))
				retval = 3759276037L;
			else {
				String certInfoJson = null;
				ByteResult x509 = new ByteResult();

				// Reads the certificate from the card using bindingId as the selector, then parses
				// it with certToJson.
				retval = readCertificate(bindingId, alg, x509, 0);
				if (0 == retval) {
					certInfoJson = certToJson(x509.data);

					// certToJson returns null on any parse failure, which becomes 3759276033L
					// here.
					if ((null == certInfoJson) || (certInfoJson.length() <= 0))
						retval = 3759276033L;
					else {
						String CV = "";
						String issuerDN = null;
						String subjectDN = null;
						String version = null;
						String serialNumber = null;
						String notBefore = null;
						String notAfter = null;
						String algOID = null;
						String algName = null;
						String algParam = null;

						try {
							JSONObject jo = new JSONObject(certInfoJson);

							// getString throws JSONException for an absent key, which ends the
							// method with 3759276033L.
							issuerDN = jo.getString("issuerDN");
							subjectDN = jo.getString("subjectDN");
							version = jo.getString("version");
							serialNumber = jo.getString("serialNumber");
							notBefore = jo.getString("notBefore");
							notAfter = jo.getString("notAfter");
							algOID = jo.getString("sigAlgOID");
							algName = jo.getString("sigAlgName");
							algParam = jo.getString("sigAlgParams");
							if ((null == issuerDN) || (null == subjectDN)
									|| (null == version)
									|| (null == serialNumber)
									|| (null == notBefore)
									|| (null == notAfter)) {
								return 3759276033L;
							}
							// From here retval stays 3759276037L unless a check below replaces it,
							// so an exception swallowed by the final empty catch returns this
							// code.
							retval = 3759276037L;
						} catch (JSONException e) {
							Logger.log(e.toString());
							return 3759276033L;
						}

						try {
							// RFC 1779 output separates attributes with ", ", so entries after the
							// first keep a leading space that indexOf looks past. For example,
							// "CN=Root CA, OID.2.5.4.5=12345, C=CN" gives CV "Root CA" and issuer
							// "12345". Neither loop breaks, so the last match wins.
							String[] IssuerArgs = issuerDN.split(",");
							if ((null == IssuerArgs) || (IssuerArgs.length < 2)) {
								retval = 3759276033L;
							} else {
								String issuer = "";
								int cvPos = 0;
								for (int i = 0; i < IssuerArgs.length; ++i) {
									cvPos = IssuerArgs[i].indexOf("CN=");
									if (-1 != cvPos)
										CV = IssuerArgs[i].substring(cvPos
												+ "CN=".length());
								}

								for (int i = 0; i < IssuerArgs.length; ++i) {
									cvPos = IssuerArgs[i].indexOf("OID.2.5.4.5=");
									if (-1 != cvPos)
										issuer = IssuerArgs[i].substring(cvPos
												+ "OID.2.5.4.5=".length());
								}

								if ((null == CV) || (CV.length() <= 0)
										|| (null == issuer)
										|| (issuer.length() <= 0)) {
									retval = 3759276033L;
								} else {
									String name = "";

									// Subject parsing stops at the first match. For a quoted value
									// such as CN="Alice", the offset drops the opening quote and
									// length() - 1 drops the closing one, giving Alice.
									String[] SubjectArgs = subjectDN.split(",");
									if ((null == SubjectArgs) || (SubjectArgs.length <= 0)) {
										retval = 3759276033L;
									} else {
										for (int i = 0; i < SubjectArgs.length; ++i) {
											cvPos = SubjectArgs[i].indexOf("CN=\"");

											if (-1 != cvPos) {
												name = SubjectArgs[i].substring(cvPos
														+ "CN=\"".length(),
														SubjectArgs[i].length() - 1);
												break;
											}

											cvPos = SubjectArgs[i].indexOf("CN=");
											if (-1 != cvPos) {
												name = SubjectArgs[i].substring(cvPos
														+ "CN=".length());
												break;
											}
										}
										if (name.length() <= 0)
											return 3759276033L;

										// CV holds the issuer's CN and issuer holds its
										// OID.2.5.4.5 value; they go to setIssuer and setIssuerSN
										// respectively.
										certInfo.setIssuer(CV);
										certInfo.setIssuerSN(issuer);
										certInfo.setSubject(name);
										certInfo.setSN(serialNumber);
										certInfo.setVersion(version);
										certInfo.setNotBefore(notBefore);
										certInfo.setNotAfter(notAfter);
										certInfo.setSigAlgName(algName);
										certInfo.setSigAlgOID(algOID);
										certInfo.setSigAlgParams(algParam);
										return 0;
									}
								}
							}
						} catch (Exception e) {
						}
					}
				}
			}
		}
		return retval;
	}

	/**
	 * Sends inputData to session.rsaEncrypt with false. A null outputData is accepted only
	 * when the card returns nothing. Otherwise it must hold the whole output, and bytes past it
	 * are left untouched.
	 */
	public final long rsaEncrypt(byte[] bindingId, boolean isRandomed, CryptoUsage alg, byte[] inputData, byte[] outputData, int InputLen) {
		long retval = 0;

		retval = checkAuthorized();
		if (0 == retval) {
			ArrayList<Byte> inputList = ByteUtil.toByteList(inputData);
			ArrayList<Byte> outputList = new ArrayList<Byte>();

			retval = session.rsaEncrypt(bindingId, false, alg, inputList,
					outputList);

			if (0 == retval) {
				if ((null == outputData) && (outputList.size() > 0))
					retval = 3759276037L;
				else if ((null != outputData)
						&& (outputData.length < outputList.size()))
					retval = 3759276037L;
				else {
					for (int i = 0; i < outputList.size(); ++i)
						outputData[i] = outputList.get(i);
				}
			}
		}

		return retval;
	}

	/**
	 * Needs only a session, not a valid application, so it can run before checkAuthorized would
	 * pass.
	 */
	public final long open() {
		long retval = 0;

		retval = sessionCheck();
		if (0 == retval)
			retval = session.open();

		return retval;
	}

	/**
	 * resetCard, lockCard and unlockCard check only sessionStatus, so they run whatever isAppValid
	 * reports.
	 */
	public final long resetCard(int InputLen) {
		long retval = 0;

		retval = sessionStatus();
		if (0 == retval)
			retval = session.resetCard();

		return retval;
	}

	/**
	 * Calls session.rsaDecrypt with true; a null or short outputData gives the
	 * argument error even after the card succeeded.
	 */
	public final long rsaDecrypt(byte[] bindingId, boolean isRandomed, CryptoUsage alg, byte[] inputData, byte[] outputData, int InputLen) {
		long retval = 0;

		retval = checkAuthorized();
		if (0 == retval) {
			if (null == bindingId)
				retval = 3759276037L;
			else {
				ArrayList<Byte> inputList = ByteUtil.toByteList(inputData);
				ArrayList<Byte> outputList = new ArrayList<Byte>();

				retval = session.rsaDecrypt(bindingId, true, alg, inputList,
						outputList);

				if (0 == retval) {
					if ((null != outputData)
							&& (outputData.length >= outputList.size())) {
						for (int i = 0; i < outputList.size(); ++i)
							outputData[i] = outputList.get(i);
					} else
						retval = 3759276037L;
				}
			}
		}

		return retval;
	}

	public final long lockCard(int InputLen) {
		long retval = 0;

		retval = sessionStatus();
		if (0 == retval)
			retval = session.lockCard();

		return retval;
	}

	public final long unlockCard(int InputLen) {
		long retval = 0;

		retval = sessionStatus();
		if (0 == retval)
			retval = session.unlockCard();

		return retval;
	}

	public final long release(int InputLen) {
		long retval = 0;

		// Requires a valid application, unlike disconnect and close.
		retval = checkAuthorized();
		if (0 == retval)
			retval = session.release();

		return retval;
	}

	/**
	 * Unlike close, it returns session.close's own status and keeps both references, so
	 * sessionStatus still passes afterwards.
	 */
	public final long disconnect(int InputLen) {
		long retval = 0;

		retval = sessionCheck();
		if (0 == retval)
			retval = session.close();

		return retval;
	}

	/**
	 * setCardReader sets both and close clears both; sessionStatus treats either being null as no
	 * session.
	 */
	private EidCardApi2 session = null;
	private ReaderSessionFactory sessionFactory = null;

	static {
		EidCardApi.class.getName();
	}

	/**
	 * All three conditions give the same code, so callers cannot tell which was missing.
	 */
	private long sessionStatus() {
		if (null == sessionFactory)
			return 3759276053L;

		if (null == session)
			return 3759276053L;

		if (null == session.reader)
			return 3759276053L;

		return 0;
	}

	private long sessionCheck() {
		long retval = 0;

		retval = sessionStatus();

		if (0 != retval)
			return retval;

		return retval;
	}

	/**
	 * Builds a JSON summary of an X.509 certificate. Any exception, such as a null array, an
	 * unregistered BC provider or malformed bytes, is logged and gives null.
	 */
	private String certToJson(byte[] x509) {
		String jsonRet = null;
		ByteArrayInputStream bis = null;

		try {
			bis = new ByteArrayInputStream(x509);

			CertificateFactory cf = CertificateFactory
					.getInstance("X.509", "BC");

			Certificate cert = cf.generateCertificate(bis);
			X509Certificate x509Cert = (X509Certificate) cert;

			// getVersion is 1-based, e.g. 3 for a v3 certificate, so subtracting 1 gives the index
			// matched below.
			int iVersion = x509Cert.getVersion() - 1;
			String version = null;
			// iVersion is zero-based (0 is v1); other values are kept as the raw number.
			switch (iVersion) {
				case 0: {
					version = "v1";
					break;
				}

				case 1: {
					version = "v2";
					break;
				}

				case 2: {
					version = "v3";
					break;
				}

				default: {
					version = null;
					break;
				}
			}

			if (null == version)
				version = String.valueOf(iVersion);

			// RFC 1779 form writes attributes that have no keyword as OID.n.n, which gives the
			// OID.2.5.4.5= prefix parseCertificate searches for.
			String issuerDN = x509Cert.getIssuerX500Principal().getName(X500Principal.RFC1779);

			// The E pattern adds the weekday name, which Locale.CHINA renders in Chinese; both
			// validity dates use this formatter.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E",
							Locale.CHINA);

			String startTime = sdf.format(x509Cert.getNotBefore());
			String endTime = sdf.format(x509Cert.getNotAfter());
			String serialNumber = x509Cert.getSerialNumber().toString(16);
			// The format of getSubjectDN().toString() is not fixed by the platform API, unlike the
			// RFC 1779 issuer string; parseCertificate accepts both quoted and bare CN values from
			// it.
			String subjectDN = x509Cert.getSubjectDN().toString();

			String algName = x509Cert.getSigAlgName();
			String algOID = x509Cert.getSigAlgOID();
			byte[] algParams = x509Cert.getSigAlgParams();

			JSONObject jo = new JSONObject();

			jo.put("version", version);
			jo.put("serialNumber", serialNumber);
			jo.put("notBefore", startTime);
			jo.put("notAfter", endTime);
			jo.put("sigAlgOID", algOID);
			jo.put("sigAlgName", algName == null ? "" : algName);
			jo.put("sigAlgParams", ByteUtil.toHex(algParams));
			jo.put("subjectDN", subjectDN);
			jo.put("issuerDN", issuerDN);

			Logger.log("cert info in JSON string: \"" + jo.toString() + "\"");
			jsonRet = jo.toString();
		} catch (Exception e) {
			Logger.log(e.toString());
		}

		return jsonRet;
	}
}
