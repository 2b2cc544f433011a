package agenda.control;

import agenda.util.Log;

/*
 * Essa classe tem o objetivo de fazer o wait de minuto em minuto para dar um notify na classe de controle
 * da rotina de execução.
 */
public class WatchManager implements Runnable{

	/**
	 * All state is static, so every instance and caller shares a single watch.
	 */
	private static ExecucaoManager execManager = null; //Gerenciador de execução
	private static volatile boolean isTimeToWake = false; // Se deve liberar o gerenciamento.
	private static volatile boolean watching = false;
	
	private static final long maxWatchTime = 1 * 60 * 1000; // 1 minuto. Checa de minuto em minuto.
	private static volatile long startWatchTime = 0;
	
	@Override
	public void run() {
		// The loop has no pause, so it polls continuously.
		while (true) { // Loop infinito... Não tem como sair da Thread...
			
			if (isTimeToWake) {
				Log.escreveInfo("ServAgenda","  ---- Liberando classe de gerenciamento por tempo de espera ter excedido tempo máximo... ---- ");
				try {
					// notifyAll requires holding the monitor. This wakes only threads waiting on
					// this instance, not on execManager.
					synchronized (this) {
						this.notifyAll();
					}
				} catch (Exception e) { //Caso esteja parado esperando a thread pode ocorrer o erro.
					Log.escreveInfo("ServAgenda","  ---- Não conseguiu liberar thread ao estar parada esperando monitor da mesma ser liberado "+e.getMessage(), e);
				}
				Log.escreveInfo("ServAgenda","  ---- Gerenciamento liberado de esperar conexao voltar... ---- ");
				isTimeToWake = false;
			}

			watchWait(); //verifica se o monitor travou.
		} // fim do while infinito
	} // Fim do run()
	
	// se está travado tem que ficar tentando enviar notify.
	private void watchWait(){
		if (watching)
		{
			// Once a watch is more than maxWatchTime old, threads waiting on execManager are
			// woken. Setting watching to false makes this happen only once per watch.
			if ((System.currentTimeMillis() - startWatchTime) > maxWatchTime) {
				try {
						if (execManager != null) {
							synchronized (execManager) { //monitor
								execManager.notifyAll(); // Destrava o monitor que está travado no wait
							}
						}
				} catch (Exception e) {
					Log.escreveInfo("ServAgenda","  ---- Não conseguiu destravar a thread de gerenciamento que está travada no wait a muito tempo... "+e.getMessage(), e);
				}
				watching = false;
			} // if verificando se ultrapassou o tempo limite.
		} // if watching
	}// fim da watchWait()
	public static void setExecManager(ExecucaoManager exec) {
		execManager = exec;
	}
	
	public static void wakeUp(){
		isTimeToWake = true;
	}
	/**
	 * This reports the wake-up flag, not whether any thread is waiting.
	 */
	public boolean isWaiting() {
		return isTimeToWake;
	}
	public void setWaiting(boolean isWaiting) {
		WatchManager.isTimeToWake = isWaiting;
	}

	/*
	 * inicia o teste do watch. Se não estiver assistindo, vai começar.
	 * Depois só vai verificar por causa do sleep. De 1 em 1 minuto...
	 */
	public static void startWatch() throws InterruptedException
	{
		// The start time is set only on the first call, so repeated calls do not push back the
		// deadline. Every call still blocks the caller for a minute.
		if (!watching)
		{
			startWatchTime = System.currentTimeMillis();
			watching = true;
		}
		Thread.sleep(60 * 1000); // Sleep de um minuto.
	}
	
	public static void stopWatch()
	{
		watching = false;
	}
}
