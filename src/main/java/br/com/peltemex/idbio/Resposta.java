/*
 * Hands one reply string from the thread that receives it to a thread blocked waiting for it. The
 * lock comes from the caller and the condition is made from it. responder stores the reply and
 * signals, and awaitRespondido waits until a reply is stored.
 */
package br.com.peltemex.idbio;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * One reply awaited by SendController: awaitRespondido blocks until responder hands it over.
 */
public class Resposta {
    private final Lock lock;
    private final Condition respondido;
    private String resposta;

    public Resposta(Lock lock) {
        this.lock = lock;
        this.respondido = lock.newCondition();
    }

    public void responder(String resposta) {
        lock.lock();
        try {
            this.resposta = resposta;
            respondido.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public String awaitRespondido() {
        lock.lock();
        try {
            // The loop handles spurious wakeups and a responder call that came first. A null reply
            // leaves the waiter waiting, and interrupts do not end the wait.
            while (resposta == null) {
                respondido.awaitUninterruptibly();
            }
            return resposta;
        } finally {
            lock.unlock();
        }
    }
}
