package com.bixolon.android.library;

import java.nio.ByteBuffer;
import java.util.Random;

public class BxlService {
    private int m_cCodePage = 0;
    private int m_cInterCharSet = 0;

    private static final byte[] ESC_CR = {0x0d};
    private static final byte[] ESC_LF = {0x0a};
    private static final byte[] ESC_AlignNormal;
    private static final byte[] ESC_AlignCenter;
    private static final byte[] ESC_AlignRight;

    private static final byte[] GS_B_Disabled;
    private static final byte[] GS_B_Enabled;
    private static byte[] GS_FontSize;
    private static byte[] ESC_FontChar;

    private byte[] iImage1 = null;
    private byte[] iImage2 = null;
    private int iImage1Size = 0;
    private int iImage2Size = 0;

    private boolean mIsPageMode;

    /**
     * prnBaseMode - Printer BaseMode set
     *
     * @param Attribute - Printer Attribute
     * @param pBaseMode - Printer Escape Code
     */
    private int prnBaseMode(int Attribute, byte[] pBaseMode) {
        int nPos = 0;
        byte cMode = 0x00;

        byte[] ESC_Init = {0x00, 0x00};
        byte[] ChrSet = {0x1b, 0x74, 0x00};
        byte[] IChrSet = {0x1b, 0x52, 0x00};

        // Attribute bits are 0x01 for font B, 0x02 for double strike, 0x04 for mode bit 0x80 and
        // 0x08 for reverse color. Values outside 0..15 return 201 and leave pBaseMode untouched.
        // pBaseMode must hold 2 + ESC_FontChar.length + the reverse command length + 6 bytes.
        if ((0 <= Attribute) && (15 >= Attribute)) {
            for (int i = 0; i < ESC_Init.length; i++) {
                pBaseMode[i] = ESC_Init[i];
            }
            nPos += ESC_Init.length;

            if ((Attribute & 0x01) == 0x01) {
                cMode |= 0x01; //Font-B
            }

            if ((Attribute & 0x02) == 0x02) {
                cMode |= 0x08; //Fnt Double Striking
            }

            if ((Attribute & 0x04) == 0x04) {
                cMode |= 0x80;
            }

            // ESC_FontChar is static, so this byte is shared by every instance and is overwritten
            // again by ptrPrintEscText.
            ESC_FontChar[2] = cMode;

            for (int i = 0; i < ESC_FontChar.length; i++) {
                pBaseMode[nPos + i] = ESC_FontChar[i];
            }
            nPos += ESC_FontChar.length;

            if ((Attribute & 0x08) == 0x08) {//Reverse-color
                for (int i = 0; i < GS_B_Enabled.length; i++) {
                    pBaseMode[nPos + i] = GS_B_Enabled[i];
                }
                nPos += GS_B_Enabled.length;
            } else {
                for (int i = 0; i < GS_B_Disabled.length; i++) {
                    pBaseMode[nPos + i] = GS_B_Disabled[i];
                }
                nPos += GS_B_Disabled.length;
            }

            //CodePAge & InterChar Set
            ChrSet[2] = (byte) (m_cCodePage & 0xFF);
            IChrSet[2] = (byte) (m_cInterCharSet & 0xFF);

            // ChrSet and IChrSet carry the code page and the international character set from the
            // fields, masked to one byte.
            for (int i = 0; i < ChrSet.length; i++) {
                pBaseMode[nPos + i] = ChrSet[i];
            }
            nPos += ChrSet.length;

            for (int i = 0; i < IChrSet.length; i++) {
                pBaseMode[nPos + i] = IChrSet[i];
            }
            nPos += IChrSet.length;

            return 0;
        } else {
            return 201;
        }
    }

    /**
     * prnTextSizeMode - Character size multiple set
     *
     * @param TextSize - Character size multiple factor
     * @param pTsMode  - Printer Escape Code
     */
    private int prnTextSizeMode(int TextSize, byte[] pTsMode) {
        int nPos = 0;
        byte cMode = 0x00;

        // The accepted ranges are exactly the values whose high and low nibbles are each 0..7, one
        // multiplier for each dimension. For example, 17 (0x11) doubles both.
        if (( ((TextSize >= 0) && (TextSize <= 7)) || ((16 <= TextSize) && (TextSize <= 23)) || ((32 <= TextSize) && (TextSize <= 39))
                || ((48 <= TextSize) && (TextSize <= 55)) || ((64 <= TextSize) && (TextSize <= 71)) || ((80 <= TextSize) && (TextSize <= 87))
                || ((96 <= TextSize) && (TextSize <= 103)) || ((112 <= TextSize) && (TextSize <= 119)) )) {
            cMode = (byte) (TextSize & 0xFF);

            // This writes into the static GS_FontSize, which ptrPrintEscText also edits.
            GS_FontSize[2] = cMode;

            for (int i = 0; i < GS_FontSize.length; i++) {
                pTsMode[nPos + i] = GS_FontSize[i];
            }
            nPos += GS_FontSize.length;

        } else {
            return 201;

        }
        return 0;
    }

    /**
     * prnAlignMode - Printer Alignment set
     *
     * @param Alignment  - Printer Attribute
     * @param pAlignMode - Printer Escape Code
     */

    private int prnAlignMode(int Alignment, byte[] pAlignMode) {

        // 0 is left, 1 is center and 2 is right. Any other value returns 201 and writes nothing.
        switch (Alignment) {
            case 0:
                for (int i = 0; i < ESC_AlignNormal.length; i++) {
                    pAlignMode[i] = ESC_AlignNormal[i];
                }
                break;

            case 1:
                for (int i = 0; i < ESC_AlignCenter.length; i++) {
                    pAlignMode[i] = ESC_AlignCenter[i];
                }
                break;

            case 2:
                for (int i = 0; i < ESC_AlignRight.length; i++) {
                    pAlignMode[i] = ESC_AlignRight[i];
                }
                break;

            default:
                return 201;
        }

        return 0;
    }

    /**
     * MakeSecurityCode - Security Code (Make Escape)
     *
     * @param Buff - Printer Escape Code
     */

    private int MakeSecurityCode(byte[] Buff) {
        int k;

        int m, n, T, X, Y, kCount, Dbc;

        kCount = Dbc = 0;

        // In page mode nothing is written and 0 is returned, so the caller sends an empty packet.
        if (mIsPageMode) {
            return Dbc;
        }

        byte[] SECURITY_COMMAND = {0x1b, 0x1d, 0x00, 0x1c, 0x7a, 0x00}; //Security command
        byte[] PRINTMODE_COMMAND = {0x1b, 0x21, 0x10}; //Double-High Character
        byte[] JUSTIFICATION_COMMAND = {0x1b, 0x61, 0x02}; //Right-justification
        byte[] CHARACTERSIZE_COMMAND = {0x1d, 0x21, 0x10}; //Character size multiply
        byte[] CUTTING_COMMAND = {0x1d, 0x56, 0x42}; //Feed after print and cutting
        byte[] NVDOWNLOAD_COMMAND = {0x1c, 0x71, 0x01}; //NV image download
        byte[] SECURITY_DATA = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

        do {
            // RandomFun(0, 300) yields 0..300, and the draw repeats until m lands in 81..99.
            m = RandomFun(0, 300);
            m = m % 100;
        } while (!(m >= 81 && m < 100));

        do {
            // The draw repeats until n is 1..29 and does not divide m, so T below is never zero.
            n = RandomFun(0, 300);
            n = n % 30;
        } while (!((n > 0 && n < 30) && ((m % n) != 0)));

        // m is 81..99 and n is 1..29 and does not divide m, so T is 1..28, X is 0..5 and Y is
        // 0..4. X + Y never exceeds 8, so k always ends up as 20 - (X + Y), in 12..19.
        T = m % n;
        X = T / 5;
        Y = T % 5;

        // For example, m = 87 and n = 20 give T = 7, X = 1 and Y = 2, so k = 3, which is raised to
        // 17.
        k = (X + Y);

        if (k < 10) {
            k = 20 - k;
        }

        SECURITY_COMMAND[2] = (byte) (m & 0xFF);
        SECURITY_COMMAND[5] = (byte) (n & 0xFF);

        // The packet is the 6-byte header carrying m and n, then Y + 2 filler bytes, then one
        // 3-byte command picked by Y, then more filler until k - 3 filler bytes are written in
        // all. The returned length is always k + 6 (18..25), which fits in the caller's 128 bytes.
        // With k = 17 and Y = 2 it is 6 + 4 + 3 + 10 = 23.
        for (int i = 0; i < SECURITY_COMMAND.length; i++) {
            Buff[Dbc++] = SECURITY_COMMAND[i];
        }

        for (int i = 0; i < Y + 2; i++) {
            Buff[Dbc++] = SECURITY_DATA[kCount++];
        }

        switch (Y) {
            case 0: //Double-High Character PrintMode
                for (int i = 0; i < PRINTMODE_COMMAND.length; i++) {
                    Buff[Dbc++] = PRINTMODE_COMMAND[i];
                }
                break;

            case 1: //Right-Justification
                for (int i = 0; i < JUSTIFICATION_COMMAND.length; i++) {
                    Buff[Dbc++] = JUSTIFICATION_COMMAND[i];
                }
                break;

            case 2: //Character Size multiply
                for (int i = 0; i < CHARACTERSIZE_COMMAND.length; i++) {
                    Buff[Dbc++] = CHARACTERSIZE_COMMAND[i];
                }
                break;

            case 3: //Feed and cutting
                for (int i = 0; i < CUTTING_COMMAND.length; i++) {
                    Buff[Dbc++] = CUTTING_COMMAND[i];
                }
                break;

            case 4: //NV image download
                for (int i = 0; i < NVDOWNLOAD_COMMAND.length; i++) {
                    Buff[Dbc++] = NVDOWNLOAD_COMMAND[i];
                }
                break;

            default: //Double-High Character PrintMode
                for (int i = 0; i < PRINTMODE_COMMAND.length; i++) {
                    Buff[Dbc++] = PRINTMODE_COMMAND[i];
                }
                break;

        }

        // The loop starts at kCount + 3 so that the 3 command bytes count toward k. It adds k - Y
        // - 5 filler bytes, which is never negative because k is at least 12.
        for (int i = kCount + 3; i < k; i++) {
            Buff[Dbc++] = SECURITY_DATA[kCount++];
        }

        return Dbc;
    }

    /**
     * ptrPrintEscText - Printer Escape-Sequence data convert
     *
     * @param Data     - Printer Data
     * @param DataSize - Printer Data size
     */

    private int ptrPrintEscText(byte[] Data, int DataSize) {
        int lResultCode = 0;
        byte[] Buff = new byte[128];
        int len = 0;

        byte[] szBuf = null;
        byte cPrintMode = 0x00;
        byte cOldPrintMode = 0x00;
        byte cIntialMode = 0x00;
        int nNumber = 0;
        byte lowchar = 0x00;
        byte highchar = 0x00;

        byte[] strBasePrinterSet = null;
        int strBasePrinterSetSize = 0;

        byte[] ESC_UnderLinethick = {0x1b, 0x2d, 0x00};

        boolean bChrSizeChange = false;
        byte[] strChrSizeCmd = new byte[3];

        int num = 0;
        byte[] aBuf = new byte[1];
        int cnt = 0;

        // The 12 bytes hold the 6 default bytes, the 3-byte code page command and the 3-byte print
        // mode command.
        byte[] iPrinterSettings = new byte[12];
        int iPrinterSettingsSize = 0;

        boolean ProcessCharacter = true;

        byte[] s_Defaults = {0x1b, 0x3d, 0x01, 0x1b, 0x61, 0x00};
        byte TChar;
        // The array takes TChar's value 0 when it is created. Reusing TChar for the code page
        // below does not change it.
        byte[] s_PrintMode = {0x1b, 0x21, TChar = 0}; //Normal-Character PrintMode

        for (int i = 0; i < Buff.length; i++) {
            Buff[i] = 0x00;
        }

        // The security packet is sent before the base settings and the text.
        len = MakeSecurityCode(Buff);
        inputOutBuffer(Buff, len);

        ByteBuffer TemData_ByteBuffer = ByteBuffer.allocate(Data.length + 1);
        szBuf = TemData_ByteBuffer.array();

        for (int i = 0; i < Data.length; i++)
            szBuf[i] = Data[i];

        // The zero terminator stops the scan loop below at the end of Data. A zero byte inside
        // Data also ends the scan early.
        szBuf[Data.length] = 0; // last padding data.

        for (int i = 0; i < s_Defaults.length; i++) {
            iPrinterSettings[i] = s_Defaults[i];
        }

        iPrinterSettingsSize = s_Defaults.length;

        if (m_cCodePage >= 0) {
            iPrinterSettings[iPrinterSettingsSize] = 0x1b;
            iPrinterSettingsSize += 1;

            iPrinterSettings[iPrinterSettingsSize] = 0x74;
            iPrinterSettingsSize += 1;

            TChar = (byte) (m_cCodePage & 0xFF);

            iPrinterSettings[iPrinterSettingsSize] = TChar;
            iPrinterSettingsSize += 1;
        }

        for (int i = 0; i < s_PrintMode.length; i++) {
            iPrinterSettings[i + iPrinterSettingsSize] = s_PrintMode[i];
        }

        iPrinterSettingsSize += s_PrintMode.length;

        strBasePrinterSet = iPrinterSettings;
        strBasePrinterSetSize = iPrinterSettingsSize;

        inputOutBuffer(strBasePrinterSet, strBasePrinterSetSize);

        while (szBuf[num] != 0) {
            switch (szBuf[num]) {
                case 0x0A:
                    if (cOldPrintMode != cPrintMode) {
                        cOldPrintMode = cPrintMode;

                        ESC_FontChar[2] = cPrintMode;
                        inputOutBuffer(ESC_FontChar, ESC_FontChar.length);
                    }

                    if (bChrSizeChange) {
                        bChrSizeChange = false;
                        inputOutBuffer(strChrSizeCmd, strChrSizeCmd.length);
                    }

                    inputOutBuffer(ESC_LF, ESC_LF.length);
                    num++;
                    continue;
                case 0x0D:
                    if (cOldPrintMode != cPrintMode) {
                        cOldPrintMode = cPrintMode;

                        cPrintMode = (byte) cOldPrintMode;

                        ESC_FontChar[2] = cPrintMode;
                        inputOutBuffer(ESC_FontChar, ESC_FontChar.length);
                    }

                    if (bChrSizeChange) {
                        bChrSizeChange = false;
                        inputOutBuffer(strChrSizeCmd, strChrSizeCmd.length);
                    }

                    inputOutBuffer(ESC_CR, ESC_CR.length);
                    num++;
                    continue;
                case 0x1b: // printer command
                    // An ESC that is not followed by '|' goes out as a raw byte, together with
                    // what follows, so native printer commands pass through unchanged.
                    if (szBuf[num + 1] != '|') {
                        ProcessCharacter = false;
                        break;
                    }

                    if (ProcessCharacter) {
                        nNumber = 0;
                        lowchar = '-';
                        highchar = '-';
                        cnt = 0;
                        // A sequence is ESC '|', an optional decimal count, then either a
                        // lowercase letter followed by a letter, or a single uppercase letter. For
                        // example, "ESC|3lF" gives nNumber 3, lowchar 'l' and highchar 'F'.
                        // Without digits nNumber stays 0, and without a lowercase letter lowchar
                        // stays '-'.
                        if (szBuf[num + 2 + cnt] >= '0' && szBuf[num + 2 + cnt] <= '9') {
                            nNumber = 0;
                            do {
                                nNumber = nNumber * 10 + (szBuf[num + 2 + cnt] - 48);
                                cnt++;
                            } while (szBuf[num + 2 + cnt] >= '0' && szBuf[num + 2 + cnt] <= '9');
                        }
                    }

                    if (ProcessCharacter) {
                        if (szBuf[num + 2 + cnt] >= 'a' && szBuf[num + 2 + cnt] <= 'z') {
                            lowchar = szBuf[num + 2 + cnt];
                            cnt++;

                            if ((szBuf[num + 2 + cnt] >= 'A' && szBuf[num + 2 + cnt] <= 'Z') || (szBuf[num + 2 + cnt] >= 'a' && szBuf[num + 2 + cnt] <= 'z')) {
                                highchar = szBuf[num + 2 + cnt];
                                cnt++;
                            } else {
                                // On a malformed sequence ProcessCharacter is cleared, so the ESC
                                // byte and the rest of the sequence are printed as plain text.
                                lResultCode = 202;
                                ProcessCharacter = false;
                            }
                        } else if (szBuf[num + 2 + cnt] >= 'A' && szBuf[num + 2 + cnt] <= 'Z') {
                            highchar = szBuf[num + 2 + cnt];
                            cnt++;
                        } else if (szBuf[num + 2 + cnt] != 'v') {
                            lResultCode = 202;
                            ProcessCharacter = false;
                        }
                    }

                    if (ProcessCharacter) {
                        // num moves past the whole sequence, and a handled command then continues
                        // without printing any byte of its own.
                        num = num + 2 + cnt;

                        switch (highchar) {
                            case 'A':
                                // A count is flagged with 202, but the alignment is still sent.
                                if (nNumber != 0) {
                                    lResultCode = 202;
                                }

                                switch (lowchar) {
                                    case 'l':
                                        inputOutBuffer(ESC_AlignNormal, ESC_AlignNormal.length);
                                        break;

                                    case 'c':
                                        inputOutBuffer(ESC_AlignCenter, ESC_AlignCenter.length);
                                        break;

                                    case 'r':
                                        inputOutBuffer(ESC_AlignRight, ESC_AlignRight.length);
                                        break;

                                    default:
                                        lResultCode = 202;
                                        break;
                                }

                                break;

                            case 'B':
                                switch (nNumber) {
                                    case 1:
                                        if (iImage1 != null) {
                                            inputOutBuffer(iImage1, iImage1Size);
                                        }
                                        break;

                                    case 2:
                                        if (iImage2 != null) {
                                            inputOutBuffer(iImage2, iImage2Size);
                                        }
                                        break;

                                    default:
                                        lResultCode = 202;
                                        break;
                                }

                                break;

                            case 'C':
                                switch (lowchar) {
                                    case 'b':
                                        if (nNumber == 0) {
                                            cPrintMode |= 0x08; //Fnt Double Striking
                                        } else {
                                            lResultCode = 202;
                                        }

                                        break;

                                    case 'u':
                                        if (nNumber == 0) {
                                            cPrintMode |= 0x80;
                                        } else if (nNumber == 1) {
                                            ESC_UnderLinethick[2] = 0x01;
                                            inputOutBuffer(ESC_UnderLinethick, ESC_UnderLinethick.length);
                                        } else if (nNumber == 2) {
                                            ESC_UnderLinethick[2] = 0x02;
                                            inputOutBuffer(ESC_UnderLinethick, ESC_UnderLinethick.length);
                                        } else {
                                            lResultCode = 202;
                                        }
                                        break;

                                    case 'r': //Reverse-Color
                                        if (nNumber == 0) {
                                            inputOutBuffer(GS_B_Enabled, GS_B_Enabled.length);
                                        } else {
                                            lResultCode = 202;
                                        }
                                        break;

                                    case '-':
                                        // "ESC|nC" with n from 1 to 4 sets the size: 1 is normal,
                                        // 2 is double width (0x20), 3 is double height (0x10) and
                                        // 4 is both. The 0xCF mask clears both bits first. Counts
                                        // outside 1..4 are ignored without an error code.
                                        if ((1 <= nNumber) && (nNumber <= 4)) {
                                            cPrintMode &= 0xCF;

                                            if ((nNumber == 2) || (nNumber == 4)) {
                                                cPrintMode |= 0x20;
                                            }

                                            if (nNumber >= 3) {
                                                cPrintMode |= 0x10; //Double-Hi
                                            }
                                        }
                                        break;

                                    case 'h':
                                        if ((nNumber >= 1) && (nNumber <= 8)) {
                                            // 'h' puts its factor in the high nibble and 'v' puts
                                            // its factor in the low nibble, each stored as the
                                            // count minus one. Clearing the nibble first makes +=
                                            // act like OR. "ESC|3hC" followed by "ESC|2vC" gives
                                            // 0x21.
                                            GS_FontSize[2] &= 0x0F;
                                            GS_FontSize[2] += ((byte) (((nNumber - 1) * 16) & 0xFF));

                                            // The size command is only queued here. It is sent
                                            // before the next printed byte or line end.
                                            bChrSizeChange = true;
                                            for (int i = 0; i < GS_FontSize.length; i++) {
                                                strChrSizeCmd[i] = GS_FontSize[i];
                                            }
                                        } else {
                                            lResultCode = 202;
                                        }
                                        break;

                                    case 'v':
                                        if ((nNumber >= 1) && (nNumber <= 8)) {
                                            GS_FontSize[2] &= 0xF0;
                                            GS_FontSize[2] += ((byte) ((nNumber - 1) & 0xFF));

                                            bChrSizeChange = true;
                                            for (int i = 0; i < GS_FontSize.length; i++) {
                                                strChrSizeCmd[i] = GS_FontSize[i];
                                            }
                                        } else {
                                            lResultCode = 202;
                                        }
                                        break;

                                    default:
                                        lResultCode = 202;
                                        break;
                                }

                                break;

                            case 'N':
                                // "ESC|N" resends the base settings and clears the size, the print
                                // mode and reverse color.
                                inputOutBuffer(strBasePrinterSet, strBasePrinterSetSize);

                                GS_FontSize[2] = 0x00;
                                inputOutBuffer(GS_FontSize, GS_FontSize.length);

                                cPrintMode = cIntialMode;
                                inputOutBuffer(GS_B_Disabled, GS_B_Disabled.length);

                                break;

                            case 'F':
                                // A missing count means one line, so "ESC|lF" feeds once.
                                if (nNumber < 1)
                                    nNumber = 1;

                                if (nNumber != 0) {
                                    switch (lowchar) {
                                        case 'l':
                                            inputOutBuffer_uiCount(ESC_LF, ESC_LF.length, nNumber);
                                            break;

                                        default:
                                            lResultCode = 202;
                                            ProcessCharacter = false;
                                            break;
                                    }
                                }

                                break;

                            default:
                                lResultCode = 202;
                                break;
                        }

                        if (ProcessCharacter) {
                            continue;
                        }
                    }

                    break;

                default:
                    break;
            }

            if (!ProcessCharacter) {
                ProcessCharacter = true;
            }

            // ESC ! is resent only when the mode differs from the last one sent. cOldPrintMode
            // starts at 0 to match the print mode in the base settings.
            if (cOldPrintMode != cPrintMode) {
                cOldPrintMode = cPrintMode;

                ESC_FontChar[2] = cPrintMode;
                inputOutBuffer(ESC_FontChar, ESC_FontChar.length);
            }

            if (bChrSizeChange) {
                bChrSizeChange = false;
                inputOutBuffer(strChrSizeCmd, strChrSizeCmd.length);
            }

            aBuf[0] = szBuf[num];
            num++;

            inputOutBuffer(aBuf, 1);
        }

        // The base settings are restored after the text so that the next call does not inherit its
        // modes.
        inputOutBuffer(strBasePrinterSet, strBasePrinterSetSize);

        //Reverse color cancel.
        inputOutBuffer(GS_B_Disabled, GS_B_Disabled.length);

        return 0;
    }

    private int RandomFun(int startNum, int endNum) {

        Random rand = new Random();
        // nextInt(0x7FFF) returns 0..32766, so the result lies in startNum..endNum. Each call
        // builds a new Random.
        int ranNum = rand.nextInt(0x7FFF);
        if (ranNum < 0) {
            ranNum *= (-1);
        }
        int v = (ranNum) % (endNum - startNum + 1) + startNum;

        return v;
    }
}
