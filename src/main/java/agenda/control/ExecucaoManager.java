/*
 * Starts scheduled report runs ("agendas") on a shared thread pool and tracks them until they
 * finish. executa asks ServCli for a connection, counts the run as an agenda or a histórico, and
 * records it in the running list and map. It then marks the agenda ANDAMENTO and processing,
 * persists it, and submits the Execucao to the pool. When an Execucao reports through update, the
 * bookkeeping is undone in roughly reverse order and the connection is released. The counters and
 * the busy flag are static, so every instance shares them, while the running list and map belong
 * to one manager instance.
 */
package agenda.control;

import agenda.beans.dominio.Agenda;
import agenda.beans.dominio.Perfil;
import agenda.beans.outros.ConexCli;
import agenda.beans.outros.ConfigXml;
import agenda.conexao.ConexaoCli;
import agenda.dao.DAOAgendaJDBC;
import agenda.util.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the Observer of finished Execucao objects; update is the point where a run's slot, map
 * entry and ServCli connection are released.
 */
public class ExecucaoManager implements Observer
{

      // Guarda as agendas em execucao
      private ArrayList<Agenda> vecAgendasEmExecucao = new ArrayList<Agenda>();
      // Guarda o bean de execucao
      private Map<Integer, BeanExecucao> mapExecucao = new ConcurrentHashMap<Integer, BeanExecucao>();
      // Variavel de controle. Se TRUE nao podera executar mais nenhuma
      // agenda.
      private static boolean isBusyExecutingAll = false;
      /**
       * Persists agenda status and the processing flag, both when a run starts and when a failed
       * start is rolled back.
       */
      private DAOAgendaJDBC daoAgenda = new DAOAgendaJDBC();

      // Controla a quantidade de execucoes
      private static volatile int contHistoricosEmExecucao = 0;
      /**
       * Both counters are volatile so readers see fresh values, but each ++ and -- is made atomic
       * only by the ExecucaoManager.class lock used in adicionaContExecucao and
       * removeContExecucao.
       */
      private static volatile int contAgendasEmExecucao = 0;
      // Indica o tamanho do THREADPOOL para fazer a execucao do
      // relatorio
      private static int MAX_HISTORICOS_EXEC = ConfigXml.getInstance().getMaximoHistoricosExecutando();
      /**
       * Read once at class load from ConfigXml, so configuration changes take effect only after a
       * restart.
       */
      private static int MAX_AGENDAS_EXEC = ConfigXml.getInstance().getMaximoAgendasExecutando();
      /**
       * The value passed to ConexaoCli.conectaCli as the connection type; executa picks between
       * this and USR_HISTORICO from agenda.isEh_historico().
       */
      private static final String USR_AGENDA = "_Serv_Agenda_";
      private static final String USR_HISTORICO = "_Serv_Histórico_";
      /**
       * 7 * 60 * 1000 = 420000 milliseconds.
       */
      private static final long _7MINUTOS_ = 7 * 60 * 1000;

      // cria um thread pool para a execucao em paralelo do relatorio
      private static ExecutorService executorThreadPool = new ThreadPoolExecutor(2 * (ExecucaoManager.MAX_AGENDAS_EXEC + ExecucaoManager.MAX_HISTORICOS_EXEC + 1),
              2 * (ExecucaoManager.MAX_AGENDAS_EXEC + ExecucaoManager.MAX_HISTORICOS_EXEC + 1), 50000L,
              TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(ExecucaoManager.MAX_AGENDAS_EXEC + ExecucaoManager.MAX_HISTORICOS_EXEC + 1));

      /**
       * Pede uma conexao ao ServCli, ou retorna null se o limite de execucoes foi atingido
       * 
       * @param perfil
       */
      private ConexCli getConexaoServCli(Perfil perfil, String tipoServCli)
      {
            // Refuses only when both counters are at their limits; if just one type is full, a
            // connection is still requested for either type.
            if (isMaximoAgendasEmExecucao() && isMaximoHistoricosEmExecucao())
            {
                  Log.escreveInfo("ServAgenda", "Número limite de tentativas de Agendas + " + contAgendasEmExecucao + " e Historicos atingido "
                          + contHistoricosEmExecucao);
                  return null;
            }
            Log.escreveInfo("ServAgenda", " Pedindo conexão ao servctrl...");
            return ConexaoCli.conectaCli(perfil, tipoServCli);
      }

      public ArrayList<Agenda> getAgendasEmExecucao()
      {
            // Returns a copy made under the list's lock, so callers can iterate it without holding
            // the lock while update or executa changes the original.
            synchronized (vecAgendasEmExecucao)
            {
                  return new ArrayList<Agenda>(vecAgendasEmExecucao);
            }
      }

      public boolean isMaximoHistoricosEmExecucao()
      {
            // Uses >=, so a count equal to the limit already counts as full; with
            // MAX_HISTORICOS_EXEC=2, a count of 2 gives true.
            if (contHistoricosEmExecucao >= MAX_HISTORICOS_EXEC)
            {
                  return true;
            }
            else
            {
                  return false;
            }

      }

      public boolean isMaximoAgendasEmExecucao()
      {
            if (contAgendasEmExecucao >= MAX_AGENDAS_EXEC)
            {
                  return true;
            }
            else
            {
                  return false;
            }

      }

      public boolean isExecutandoTodos()
      {
            return isBusyExecutingAll;
      }

      public static void setExecutandoTodos(boolean isExecutandoTodos)
      {
            isBusyExecutingAll = isExecutandoTodos;
      }

      public void cancelaExecucaoAgenda(int idAgenda)
      {
            cancelaExecucao(idAgenda);
      }

      public void cancelaExecucaoAgenda(Agenda agenda)
      {
            cancelaExecucao(agenda.getIdAgenda());
      }

      /**
       * @param idAgenda
       */
      private void cancelaExecucao(int idAgenda)
      {
            // Does nothing when there is no map entry, meaning the run never started here, was
            // rolled back, or update has already removed it.
            BeanExecucao exec = mapExecucao.get(idAgenda);
            if (exec != null)
            {
                  exec.getExecucao().cancelarExecucaoRelatorio();
            }
      }

      public boolean agendaParou(int idAgenda)
      {
            // With no map entry, the run is reported as stopped, whether it finished or never
            // started; otherwise it is stopped only when the Execucao's finished flag is set.
            BeanExecucao exec = mapExecucao.get(idAgenda);
            if (exec != null)
            {
                  return exec.getExecucao().getThreadFinalizou();
            }
            return true;
      }
     

     
      /**
       * Retorna verdadeiro se uma agenda estiver executando em uma thread. Normalmente usado para verificar se o relatorio esta sendo gerado
       * 
       * @param idAgenda
       * @return
       */
      public boolean estaExecutando(int idAgenda)
      {
            // Presence in mapExecucao is the test. An entry is added just before the pool submit
            // and removed by update or by the rollback in executa.
            BeanExecucao exec = mapExecucao.get(idAgenda);
            if (exec != null)
            {
                  return true;
            }
            return false;
      }

      public boolean executa(Agenda agenda, Agendamento agendamento)
      {
            ConexCli servcli = null;
            try
            {
                  Log.escreveDebug("ServAgenda", " ## Agenda: (id: " + agenda.getIdAgenda() + ") " + " | Relatorio: "
                          + agenda.getRelatoriosCfg().getNome());
                  // Históricos use a different connection type than ordinary agendas, and the same
                  // flag later picks which counter is incremented.
                  String tipoServCli = ExecucaoManager.USR_AGENDA;
                  if (agenda.isEh_historico())
                  {
                        tipoServCli = ExecucaoManager.USR_HISTORICO;
                  }
                  // null here means either ServCli gave no connection or both execution limits
                  // were reached; in both cases executa returns false without touching any state.
                  servcli = getConexaoServCli(agenda.getRelatoriosCfg().getPerfil(), tipoServCli);
                  int tentativas = 1;
                  int limiteTentativas = 5;
                  if (servcli == null)
                  {
                        // Sem conexao com o ServCli ou limite de execucoes atingido
                        Log.escreveInfo("ServAgenda", "Conexão com o ServCli NÃO ENCONTRADA");
                        return false;
                  }
                  else
                  {
                        // A successful connection clears the shared busy flag, which
                        // isThreadWaiting reads.
                        ExecucaoManager.setExecutandoTodos(false);
                  }
                  tentativas = 1;
                  // Espera de ate 7 minutos. Caso conecte ao ServCli antes
                  // de esgotar o tempo, a execucao ocorrera normalmente, se nao o
                  // servidor ficará disponivel para executar outras agendas.
                  long tempoEspera = System.currentTimeMillis() + ExecucaoManager._7MINUTOS_;
                  while (servcli == null)
                  {
                        if (tempoEspera < System.currentTimeMillis())
                        {
                              Log.escreveInfo("ServAgenda", "Número limite de tentativas de conexão com ServCli atingido [" + limiteTentativas + "]");
                              Log.escreveError("ServAgenda", "A agenda não pôde ser executada, conexão com o ServCli não foi efetuada");
                              return false;
                        }
                        else
                        {
                              tentativas++;
                        }
                        try
                        {
                              Thread.sleep(10000);

                        } // 10 segundos
                        catch (Exception e)
                        {
                              e.printStackTrace();
                        }
                        Log.escreveInfo("ServAgenda", "Tentando conectar novamente, tentativa [" + tentativas + "]");
                        servcli = getConexaoServCli(agenda.getRelatoriosCfg().getPerfil(), tipoServCli);
                  }

                  Log.escreveDebug("ServAgenda", "Conexão com o ServCli ENCONTRADA");
                  // conta a execucao como agenda ou historico
                  this.adicionaContExecucao(agenda);
                  Execucao exe = new Execucao(servcli, agenda, agendamento.getScheduler(agenda));
                  synchronized (vecAgendasEmExecucao)
                  {
                        // The same Agenda instance is later removed by update or the rollback, so
                        // removal relies on Agenda equality.
                        vecAgendasEmExecucao.add(agenda);
                  }
                  // Executando em modo Thread
                  exe.setAgendamento(agendamento);
                  exe.setExecucaoManager(this);
                  // Sets ANDAMENTO only when needed, so the debug log line records an actual state
                  // change.
                  if (agenda.getStatus() != Agenda.STATUS.ANDAMENTO)
                  {
                        agenda.setStatus(Agenda.STATUS.ANDAMENTO);
                        Log.escreveDebug("ServAgenda", "Agenda colocada em ANDAMENTO: (id: " + agenda.getIdAgenda() + ") " + " | Relatorio: "
                                + agenda.getRelatoriosCfg().getNome());

                  }

                  agenda.setProcessando(true);
                  // Status and processing flag are persisted before the thread starts, so the
                  // stored record shows the run as active before any report work begins.
                  daoAgenda.atualizar(agenda);

                  Log.escreveDebug("ServAgenda", " --->>-- Vai atualizar o status do processamento para : TRUE");
                  daoAgenda.atualizaStatusProcessamento(agenda);

                  Log.escreveInfo("ServAgenda", "INICIANDO a thread de execucao. id agenda: " + agenda.getIdAgenda());
                  // The entry is put before execute on purpose. If the Execucao finished and
                  // called update before this put, update would find nothing to remove and a stale
                  // entry would stay, making estaExecutando report true forever.
                  mapExecucao.put(agenda.getIdAgenda(), new BeanExecucao(exe));
                  // execute returns at once; the report runs on a pool thread, and completion is
                  // reported back through update.
                  executorThreadPool.execute(exe); // Parte em paralelo do processamento

                  Log.escreveDebug("ServAgenda", "INICIOU a thread de execucao. id agenda:" + agenda.getIdAgenda());

                  
            }
            catch (Throwable e)
            {
                  // Catches Throwable so that errors, including pool rejection, still undo the
                  // partial start.
                  Log.escreveError("ServAgenda", "Erro na execucaoManager ", e);
                  // desfaz o que foi feito para a execucao que nao foi iniciada
                  if (servcli != null)
                  {
                        // Undoes the start step by step: map entry, list entry, counter,
                        // connection, and the stored processing flag. Each step tolerates not
                        // having been done; for example, removing an absent map key is a no-op.
                        mapExecucao.remove(agenda.getIdAgenda());
                        synchronized (vecAgendasEmExecucao)
                        {
                              vecAgendasEmExecucao.remove(agenda);
                        }
                        // If the failure came before adicionaContExecucao, this decrement has no
                        // matching increment; the clamp in removeContExecucao keeps the counter
                        // from going below zero.
                        removeContExecucao(agenda);
                        ConexaoCli.desconectaCli(servcli);
                        agenda.setProcessando(false);
                        daoAgenda.atualizaStatusProcessamento(agenda);
                  }
                  return false;
            }
            return true;

      }

      public void adicionaContExecucao(Agenda agenda)
      {
            // Locks the same monitor as the static synchronized removeContExecucao, so increments
            // and decrements of both counters never interleave.
            synchronized (ExecucaoManager.class)
            {
                  if (agenda.isEh_historico())
                  {
                        contHistoricosEmExecucao++;
                  }
                  else
                  {
                        contAgendasEmExecucao++;
                  }
            }

      }

      /**
       * Each decrement is clamped at zero. A count of 0 stays 0, so an unmatched decrement cannot
       * make a later slot check admit extra runs.
       */
      public static synchronized void removeContExecucao(Agenda agenda)
      {
            if (agenda.isEh_historico())
            {
                  contHistoricosEmExecucao--;
                  if (contHistoricosEmExecucao < 0)
                  {
                        contHistoricosEmExecucao = 0;
                  }
            }
            else
            {
                  contAgendasEmExecucao--;
                  if (contAgendasEmExecucao < 0)
                  {
                        contAgendasEmExecucao = 0;
                  }
            }

      }

      /**
       * Unsynchronized read of the volatile counter that matches the agenda's type; the value may
       * change right after it is returned.
       */
      public static int getQuantidadeExecucoesSimutaneas(Agenda agenda)
      {
            if (agenda.isEh_historico())
            {
                  return contHistoricosEmExecucao;
            }
            else
            {
                  return contAgendasEmExecucao;
            }
      }

      /* Observer */

      /**
       * Libera a thread chamadora do encerramento da agenda. Este metodo será executado apos o termino da agenda e
       * recupera a agenda passada.
       */
      public void update(Observable observable, Object obj)
      {
            try
            {
                  // A non-Execucao observable throws ClassCastException here, which the catch
                  // below logs.
                  Execucao exe = (Execucao) observable;

                  if (exe == null)
                  {
                        Log.escreveInfo("ServAgenda", "Executavel passado pelo metodo de noticação está nulo. Thread será liberada");
                        return;
                  }
                  Agenda agenda = exe.getAgenda();
                  // Marks the Execucao finished first, so agendaParou reports true even for a
                  // caller that still holds a reference to this run's map entry.
                  exe.setThreadFinalizou();

                  Log.escreveDebug("ServAgenda", " Vai recuperar a agenda do objeto que está sendo passado para o update do observador. ");

                  if (mapExecucao != null)
                  {
                        // remove a agenda finalizada do mapa de agendas em execucao
                        mapExecucao.remove(agenda.getIdAgenda());

                  }

                  if (vecAgendasEmExecucao != null)
                  {
                        synchronized (vecAgendasEmExecucao)
                        {
                              vecAgendasEmExecucao.remove(agenda);
                        }
                  }

                  Log.escreveInfo("ServAgenda", "Desconexao com o ServCli a ser solicitada...");
                  // The connection is released before the counter is decremented, so
                  // getConexaoServCli admits a new run only after this run's connection has been
                  // given back.
                  ConexaoCli.desconectaCli(exe.getConexCli());

                  // Frees the slot last; a failure earlier in this method leaves the counter
                  // raised, and the catch only logs it.
                  removeContExecucao(agenda);
                  Log.escreveInfo("ServAgenda", " A execucao da Agenda id = " + agenda.getIdAgenda() + " foi finalizada. No momento ha "
                          + this.contAgendasEmExecucao + " agendas em execucao e " + this.contHistoricosEmExecucao + " historicos em execucao. ");
                  Log.escreveDebug("ServAgenda", "Agenda (id:" + exe.getAgenda().getIdAgenda() + ")" + " | Relatorio: "
                          + exe.getAgenda().getRelatoriosCfg().getNome() + " - Notify() thread para voltar a rodar normal");

            }
            catch (Exception e)
            {
                  Log.escreveError("ServAgenda", " Erro no update observer: " + e.getMessage(), e);
                  e.printStackTrace();
            }
      }

      /**
       *retorna true se precisar fazer a notificacao por tempo para liberar a espera da thread, e false se nao for necessario.
       * @param tempoEsperaMaximaWait - tempo de espera no Wait. 
       * @return
       */
      public boolean isThreadWaiting(long tempoEsperaMaximaWait)
      {
            // Returns false only while the deadline has not passed and either no execute-all is in
            // progress or both limits are full. For example, a future deadline with the busy flag
            // false gives false; a passed deadline always gives true; a future deadline with the
            // busy flag true and only agendas full gives true.
            if ((tempoEsperaMaximaWait >= System.currentTimeMillis()) && (!isExecutandoTodos() || (isMaximoAgendasEmExecucao() && isMaximoHistoricosEmExecucao())))
            {
                  return false;
            }
            else
            {
                  return true;
            }

      }

      /**
       * Libera a thread de executar codigo
       */
      public void notificando()
      {
            try
            {
                  // notify() must be called while holding this object's monitor, otherwise it
                  // throws IllegalMonitorStateException; it wakes one thread waiting on this
                  // manager.
                  synchronized (this)
                  {
                        Log.escreveInfo("ServAgenda", "Liberando thread de GERENCIAMENTO depois de agenda ser executada.");
                        notify();

                  }

            }
            catch (Exception e)
            {
                  Log.escreveError("ServAgenda", " Erro no NOTIFY: " + e.getMessage(), e);

            }
      }

      /**
       * Registra a liberacao da thread de gerenciamento apos espera longa.
       */
      public void notificandoEspera()
      {
            // Only writes a log line; no thread is woken here.
            try
            {
                  Log.escreveInfo("ServAgenda", "Liberando thread de GERENCIAMENTO depois de ter esperado por muito tempo...");

            }
            catch (Exception e)
            {
                  Log.escreveError("ServAgenda", " Erro no NOTIFY de ESPERA por tempo: " + e.getMessage(), e);

            }
      }

      /* BeanExecucao */
      class BeanExecucao
      {
            /**
             * Inner class, so each instance is tied to the ExecucaoManager that created it.
             */
            private Execucao execucao;
            private Thread thread;

            public BeanExecucao(Execucao exe, Thread th)
            {
                  this.execucao = exe;
                  this.thread = th;
            }

            /**
             * executa uses only this constructor, so getThread returns null for every entry it
             * creates.
             */
            public BeanExecucao(Execucao exe)
            {
                  this.execucao = exe;
                  this.thread = null;
            }

            public Execucao getExecucao()
            {
                  return this.execucao;
            }

            public Thread getThread()
            {
                  return thread;
            }
      }

}
