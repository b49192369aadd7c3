package com.altania.e1.Comunicacao;

import android.app.Activity;
import android.os.RemoteException;
import android.util.Log;

import com.altania.minipdvm8.PrinterManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import vendor.smartpos.ISmartPosPrinter;

/**
 * Estado da conexão com a impressora e o caminho de cada tipo: 1 USB (ConUSB), 5 impressora interna
 * do SmartPOS (serviço via ConM11), 6 impressora interna do MiniPDV M8 (PrinterManager).
 * Códigos: -2 tipo desconhecido, -3 modelo sem suporte, -4 nenhuma conexão aberta, -21 dispositivo
 * ausente, -1 falha de escrita.
 */
public class Conexao {
    private static volatile int tipo;
    private static volatile int tipoExterna;
    private static String param1;
    private static int param2;
    private static byte[] prtData;
    private static volatile ISmartPosPrinter smartPos;
    private static volatile PrinterManager miniPdv;

    public static int getTipo() {
        return tipo;
    }

    public static void setTipo(int tipo) {
        Conexao.tipo = tipo;
    }

    public static int getTipoExterna() {
        return tipoExterna;
    }

    public static void setTipoExterna(int tipoExterna) {
        Conexao.tipoExterna = tipoExterna;
    }

    public static void setParam1(String param1) {
        Conexao.param1 = param1;
    }

    public static void setParam2(int param2) {
        Conexao.param2 = param2;
    }

    public static void setPrtData(byte[] prtData) {
        Conexao.prtData = prtData;
    }

    /** externa: a conexão USB foi desfeita; o tipo atual só é limpo se era ela (ou se !externa). */
    public static void cleanConnection(boolean externa) {
        if (externa) tipoExterna = 0;
        if (!externa || tipo == 1) {
            tipo = 0;
            param1 = null;
            param2 = 0;
            prtData = null;
        }
    }

    /** Tipo 1 devolve 0 ao pedir a permissão; o dispositivo é configurado depois, pelo ConUSB. */
    public static int abrir(Activity activity, int novoTipo, String modelo, int parametro) {
        if (novoTipo == 1) return ConUSB.abrir(modelo);
        if (novoTipo == 5) {
            ConM11 conM11 = new ConM11();
            smartPos = conM11.abrir(activity) ? conM11.getPrinterService() : null;
            if (smartPos == null) return -21;
        } else if (novoTipo == 6) {
            CountDownLatch pronto = new CountDownLatch(1);
            PrinterManager manager = new PrinterManager(activity, pronto::countDown);
            if (!manager.hasXChengPrinter(activity)) return -21;
            manager.onPrinterStart();
            try {
                if (!pronto.await(2, TimeUnit.SECONDS)) return -21;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -21;
            }
            miniPdv = manager;
        } else {
            return -2;
        }
        tipo = novoTipo;
        param1 = modelo;
        param2 = parametro;
        return 0;
    }

    public static int fechar() {
        if (tipo == 0) return -4;
        if (tipo == 1) {
            ConUSB.fechar();
            cleanConnection(true);
        } else {
            smartPos = null;
            miniPdv = null;
            cleanConnection(false);
        }
        return 0;
    }

    /** Bytes escritos (ou 0) na conexão aberta; negativo em falha. */
    public static int escrever(byte[] dados) {
        switch (tipo) {
            case 1:
                return ConUSB.escrever(dados);
            case 5:
                try {
                    return smartPos.sendRawData(dados);
                } catch (RemoteException e) {
                    Log.e("Conexao", "Falha ao enviar ao servico de impressao", e);
                    return -1;
                }
            case 6:
                return miniPdv.sendRawData(dados);
            default:
                return -4;
        }
    }
}
