/*
 * Parses a capture reply into a result code, the image width and height, and the pixel bytes
 * decoded from Base64, then checks the Base64 text against the checksum sent with it. The reply
 * must have exactly the expected number of fields; otherwise every value keeps its default.
 * ImageTemplateData reuses the two-argument parser with a larger field count.
 */
package br.com.peltemex.idbio.objects;

import android.util.Base64;

import br.com.peltemex.idbio.Utils;
import br.com.peltemex.idbio.enums.EnumRetCodes;

public class ImageData extends BaseReturn {
    private long width = 0;
    private long height = 0;
    /**
     * Starts as an empty array rather than null, so callers get zero bytes when a reply is
     * rejected.
     */
    private byte[] img = new byte[0];

    public ImageData() {

    }


    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    public byte[] getImg() {
        return img;
    }

    @Override
    public void setMensagemCompletaParaAC(String mensagemCompletaParaAC) {
        setMensagemCompletaParaAC(mensagemCompletaParaAC, 5); // code, width, height, checksum, base64
    }

    /**
     * Set the complete message result from command
     *
     * @param mensagemCompletaParaAC String
     * @param msgSize                number of fields expected in message
     */
    public void setMensagemCompletaParaAC(String mensagemCompletaParaAC, int msgSize) {
        String[] separados = Utils.stringArray(mensagemCompletaParaAC);
        if (separados.length == msgSize) {
            super.setMensagemCompletaParaAC(mensagemCompletaParaAC);
            width = Long.parseLong(separados[1]);
            height = Long.parseLong(separados[2]);
            img = Base64.decode(separados[4], Base64.DEFAULT);

            // A code already below SUCCESS is kept; any other code becomes ERROR_COMM_USB.
            if (!Utils.validateChecksum(separados[4], Long.parseLong(separados[3])))
                setCodRet(getCodRet().getCod() < EnumRetCodes.SUCCESS.getCod() ? getCodRet() : EnumRetCodes.ERROR_COMM_USB);
        }
    }
}
