package agenda.control;

import agenda.beans.dominio.Agenda;
import agenda.beans.dominio.PeriodosExecutados;
import agenda.dao.DAOExecucoesJDBC;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Keeps, per agenda, the historic periods still pending (mapExecucoes) and those already marked
 * done (mapExecucoesFeitas). Both maps are static and keyed by Agenda, so lookups rely on Agenda's
 * equals and hashCode.
 */
public class GerenciaHistoricos {
    private static GerenciaHistoricos gerenciadorHist = null;
    private static HashMap<Agenda, ArrayList<PeriodosExecutados>> mapExecucoes = new HashMap<Agenda, ArrayList<PeriodosExecutados>>();
    private static HashMap<Agenda, ArrayList<PeriodosExecutados>> mapExecucoesFeitas = new HashMap<Agenda, ArrayList<PeriodosExecutados>>();
    private static DAOExecucoesJDBC daoExec = new DAOExecucoesJDBC();

    private GerenciaHistoricos() {
    }

    public static GerenciaHistoricos getInstance() {
        if(gerenciadorHist == null) {
            gerenciadorHist = new GerenciaHistoricos();
        }
        return gerenciadorHist;
    }

    /**
     * Verifica se existe alguma data de historico de agenda válida. Caso não possua ainda sera gerado uma lista de datas as quais o
     * historico possa ter sido executado
     */
    public void verificaExecucoesPassadas(Agenda agenda) {
        ArrayList<PeriodosExecutados> execPassadas = null;

        // The second argument false selects periods not yet executed. Only a non-empty result is
        // cached. When generation runs instead, the cache is left untouched, so
        // isExisteDataPassadaSemExecutar stays false for this agenda.
        if(daoExec.isHistoricoConfGerado(agenda)) {
            execPassadas = daoExec.recuperaGapExecucoes(agenda, false);  
            if(execPassadas != null && !execPassadas.isEmpty())
                mapExecucoes.put(agenda, execPassadas);
        } else {
            this.geraHistoricosConferencia(agenda);
        }
    }

    /** 
     * @param agenda historico que contem execucoes nao feitas na tabela.
     * @return lista com Periodos Executados dos quais a execucao nao foi realizada.
     */
    public ArrayList<PeriodosExecutados> recuperaDatasPassadasSemExec(Agenda agenda){
        return daoExec.recuperaGapExecucoes( agenda, false);
    }
    
    /**
     * @param agenda agenda que recebera os novos datas de historico de confiuração
     * @param listaDatas lista de todas as datas que foram geradas para o historico de conferência
     */
    protected void geraNovasDatasPorLista(Agenda agenda, ArrayList<Timestamp> listaDatas) {
        if (agenda.getUltimaExec() != null) { //existem datas anteriores...
            PeriodosExecutados ultimaData = daoExec.recuperaUltimaData(agenda); 
            // Stored rows are removed only when the newest stored date is earlier than the first
            // new date. A null or empty list skips the removal but is still handed to
            // insereExecucoes.
            if(ultimaData != null && listaDatas != null && !listaDatas.isEmpty() && ultimaData.getData().before(listaDatas.get(0))) { //se ocorreu uma exec. em um periodo diferente por causa de alteração na configuração..
                daoExec.removeExecucoes(agenda);
            }
        }
        daoExec.insereExecucoes(agenda,listaDatas);

    }

    /**
     * @param agenda  que receberá a lista gerada.
     * @param dataInicio data que sera usada como base para gerar a lista de datas
     * @return lista de todos os dias do mês que a agenda deve ser executada.
     */
    private ArrayList<Timestamp> getDiaHistoricoMensal(Agenda agenda, Timestamp dataInicio) {
        boolean isPrimeiraGeracao;
        int ultimoDia, diaMes=0;

        isPrimeiraGeracao = (agenda.getUltimaExec()==null);
        ArrayList<Timestamp> listaDatas = new ArrayList<Timestamp>();
        StringTokenizer strTok = new StringTokenizer(agenda.getDiasDoMes(), ",");
        GregorianCalendar gcInicio = new GregorianCalendar();
        GregorianCalendar gcHrInicio = new GregorianCalendar();
        // Only the hour and minute of the agenda start hour are used.
        gcHrInicio.setTimeInMillis(agenda.getHoraInicio().getTime());
        gcInicio.setTimeInMillis(dataInicio.getTime());


        GregorianCalendar gcData = new GregorianCalendar();

        /**
         * Seta o dia mes e ano conforme a data de anterior ou status inicio 
         * E hora,minutos do horario da agenda
         */
        gcData.set(Calendar.YEAR, gcInicio.get(Calendar.YEAR));
        gcData.set(Calendar.MONTH, gcInicio.get(Calendar.MONTH));
        gcData.set(Calendar.DAY_OF_MONTH, gcInicio.get(Calendar.DAY_OF_MONTH));
        gcData.set(Calendar.HOUR_OF_DAY, gcHrInicio.get(Calendar.HOUR_OF_DAY));
        gcData.set(Calendar.MINUTE, gcHrInicio.get(Calendar.MINUTE));
        gcData.set(Calendar.SECOND,0);
        gcData.set(Calendar.MILLISECOND,0);

        GregorianCalendar gcTerminoSerie = new GregorianCalendar();
        // The termination is moved to the agenda's hour and minute so that a date on the
        // termination day itself is still included.
        gcTerminoSerie.setTimeInMillis(agenda.getTermino().getTime());
        gcTerminoSerie.set(Calendar.HOUR_OF_DAY, gcData.get(Calendar.HOUR_OF_DAY));
        gcTerminoSerie.set(Calendar.MINUTE, gcData.get(Calendar.MINUTE));
        gcTerminoSerie.set(Calendar.SECOND, gcData.get(Calendar.SECOND));
        gcTerminoSerie.set(Calendar.MILLISECOND, 0);


        // Days past the start month's length are dropped. Example: "31" gives no date in a 30-day
        // month.
        ultimoDia = gcInicio.getActualMaximum(Calendar.DAY_OF_MONTH);
        while (strTok.hasMoreTokens()) {
            // On a first generation, tokens below the start day are skipped and only the first
            // token at or after it is taken here. Example: start on the 15th with "5,10,20,31" in
            // a 30-day month yields only the 20th.
            if (isPrimeiraGeracao) { //Eh a primeira exec, alguns dias podem ter ficado no meio do caminho
                int primeiraExec = gcData.get(Calendar.DAY_OF_MONTH);
                diaMes = Integer.parseInt(strTok.nextToken());
                while(diaMes < primeiraExec && strTok.hasMoreTokens()) {
                    diaMes =  Integer.parseInt(strTok.nextToken());
                }
                if(diaMes >= primeiraExec && diaMes <= ultimoDia) {
                    gcData.set(Calendar.DAY_OF_MONTH, diaMes);
                    listaDatas.add(new Timestamp(gcData.getTimeInMillis()));
                }
                isPrimeiraGeracao = false;
                continue;
            }
            
            /**
             * Adiciona dias do mes conforme a lista de dias ate o ultimo dia do mês. 
             */
            if((diaMes = Integer.parseInt(strTok.nextToken())) <= ultimoDia && diaMes >= gcInicio.get(Calendar.DAY_OF_MONTH)) {
                gcData.set(Calendar.DAY_OF_MONTH, diaMes);
                if(!gcData.after(gcTerminoSerie)){ //se não passar da data de termino da serie entra na lista de dias de execucao
                    listaDatas.add(new Timestamp(gcData.getTimeInMillis())); 
                }
            } 
        } 
        return listaDatas;
    }

    
    /**
     * @param agenda agenda que receberá a lista gerada.
     * @param dataInicio data que sera usada como base para gerar a lista de datas
     * @return lista de todos os dias da semana que a agenda deve ser executada, considerando as semanas de ocorrencia
     */
    private ArrayList<Timestamp> getDiaHistoricoSemanal(Agenda agenda, Timestamp dataInicio) {
        boolean maximo = false;

        ArrayList<Timestamp> listaDatas = new ArrayList<Timestamp>();
        HashMap<Integer, ArrayList<Integer>> listaPeriodos = new HashMap<Integer, ArrayList<Integer>>();
        StringTokenizer strTokDias = new StringTokenizer(agenda.getDiasDaSemana(), ",");
        StringTokenizer strTokSemanas = new StringTokenizer(agenda.getSemanasDeOcorrencia(), ",");
        ArrayList<Integer> listaDias = new ArrayList<Integer>();

        /**
         * cria lista de dias que podem ser executados
         */
        while(strTokDias.hasMoreTokens()) {
            listaDias.add(this.getDiaDaSemana(strTokDias.nextToken()));
        }
        /**
         * cria mapa das semanas de ocorrencia do mês com os dias de execução
         */
        while(strTokSemanas.hasMoreTokens()) {
            // Every selected week maps to the same listaDias instance. Clearing that list at the
            // end empties every entry.
            listaPeriodos.put(getSemana(strTokSemanas.nextToken()), listaDias);
        }
        GregorianCalendar gcInicio = new GregorianCalendar();
        GregorianCalendar gcHrInicio = new GregorianCalendar();
        GregorianCalendar gcUltimoDia = new GregorianCalendar();
        gcHrInicio.setTimeInMillis(agenda.getHoraInicio().getTime());
        gcInicio.setTimeInMillis(dataInicio.getTime());

        int semana, qntSemanas = gcInicio.getMaximum(Calendar.WEEK_OF_MONTH); // quantidade de semanas para o mês informado.
        int ultimoDia = gcInicio.getActualMaximum(Calendar.DAY_OF_MONTH);
        if(qntSemanas > 5) {
            qntSemanas = 5;
        }
        GregorianCalendar gcData = new GregorianCalendar();
        gcData.set(Calendar.YEAR, gcInicio.get(Calendar.YEAR));
        gcData.set(Calendar.MONTH, gcInicio.get(Calendar.MONTH));
        gcData.set(Calendar.HOUR_OF_DAY, gcHrInicio.get(Calendar.HOUR_OF_DAY));
        gcData.set(Calendar.MINUTE, gcHrInicio.get(Calendar.MINUTE));
        gcData.set(Calendar.SECOND,0);

        //Ultimo dia do mes no horario da agenda
        gcUltimoDia.set(Calendar.YEAR, gcInicio.get(Calendar.YEAR));
        gcUltimoDia.set(Calendar.MONTH, gcInicio.get(Calendar.MONTH));
        gcUltimoDia.set(Calendar.DAY_OF_MONTH, gcInicio.getActualMaximum(Calendar.DAY_OF_MONTH));
        gcUltimoDia.set(Calendar.HOUR_OF_DAY, gcHrInicio.get(Calendar.HOUR_OF_DAY));
        gcUltimoDia.set(Calendar.MINUTE, gcHrInicio.get(Calendar.MINUTE));
        gcUltimoDia.set(Calendar.SECOND,0);

        GregorianCalendar gcTerminoSerie = new GregorianCalendar();
        gcTerminoSerie.setTimeInMillis(agenda.getTermino().getTime());
        gcTerminoSerie.set(Calendar.HOUR_OF_DAY, gcData.get(Calendar.HOUR_OF_DAY));
        gcTerminoSerie.set(Calendar.MINUTE, gcData.get(Calendar.MINUTE));
        gcTerminoSerie.set(Calendar.SECOND, gcData.get(Calendar.SECOND));
        gcTerminoSerie.set(Calendar.MILLISECOND, 0);


        int prxSemana=0, diaDaSemana=0;

        // Returns null rather than an empty list when the series has already ended.
        if(gcData.after(gcTerminoSerie)) { //se a data atual na seria for depois do termino da seria não entra nenhuma data para a lista de dias 
            return null;
        }
        while(!(diaDaSemana > ultimoDia)) { //enquanto nao passar do ultimo dia do mes 
            semana = gcData.get(Calendar.WEEK_OF_MONTH);
            prxSemana = semana;
            if(listaPeriodos.containsKey(semana)) { // está na semana, sera vericado dia a dia se tais dias estao na lista  
                diaDaSemana = gcData.get(Calendar.DAY_OF_WEEK); 
                // Walks forward one day at a time up to Saturday (7), adding each weekday found in
                // listaDias. It stops everything once the month's last day or the termination is
                // reached.
                while(diaDaSemana < 7) {
                    gcData.add(Calendar.DAY_OF_MONTH, 1);
                    diaDaSemana = gcData.get(Calendar.DAY_OF_WEEK);

                    if(!gcData.before(gcUltimoDia) || gcData.after(gcTerminoSerie) ) {
                        maximo = true;
                        break;

                    }else if(listaDias.contains(diaDaSemana)) {
                        listaDatas.add(new Timestamp(gcData.getTimeInMillis()));
                    }
                }
                if(maximo) {
                    break;
                }

                // o sabado (7) ja foi visto acima; passa ao domingo (1), que abre a proxima semana
                gcData.add(Calendar.DAY_OF_WEEK, 1);
                if(listaDias.contains(1)) {
                    listaDatas.add(new Timestamp(gcData.getTimeInMillis()));
                }
            } else { //nao pertence ao periodo de execução no caso de uma quarta semana ou quarta com terca e quinta por exemplo
                // Advances day by day until WEEK_OF_MONTH changes, skipping weeks that were not
                // selected.
                while(prxSemana == semana) {
                    gcData.add(Calendar.DAY_OF_WEEK, 1);
                    prxSemana = gcData.get(Calendar.WEEK_OF_MONTH);
                }
                semana = prxSemana;
            }
        }
        listaDias.clear();
        listaPeriodos.clear();
        
        return listaDatas;
    }

    /**
     *  
     * @param nomeDia nome do dia da semana
     * @return int relacionando o dia pedido
     */
    private Integer getDiaDaSemana(String nomeDia) {
        // Values match Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7). An unknown name gives 0,
        // which never equals a Calendar day of week.
        if(nomeDia.equals(Agenda.SEMANA.DOM.toString())) {
            return new Integer(1);
        } else if(nomeDia.equals(Agenda.SEMANA.SEG.toString())) {
            return new Integer(2);
        } else if(nomeDia.equals(Agenda.SEMANA.TER.toString())) {
            return new Integer(3);
        } else if(nomeDia.equals(Agenda.SEMANA.QUA.toString())) {
            return new Integer(4);
        } else if(nomeDia.equals(Agenda.SEMANA.QUI.toString())) {
            return new Integer(5);
        }else if(nomeDia.equals(Agenda.SEMANA.SEX.toString())) {
            return new Integer(6);
        }else if(nomeDia.equals(Agenda.SEMANA.SAB.toString())) {
            return new Integer(7);
        }else {
            return new Integer(0);
        }
    }

    /**
     * ULTIMA is treated as week 5 of the month. An unknown name gives 0.
     */
    private Integer getSemana(String nomeSemana) {
        if(nomeSemana.equals(Agenda.OCORRENCIA.PRIMEIRA.toString())) {
            return new Integer(1);
        } else if(nomeSemana.equals(Agenda.OCORRENCIA.SEGUNDA.toString())) {
            return new Integer(2);
        } else if(nomeSemana.equals(Agenda.OCORRENCIA.TERCEIRA.toString())) {
            return new Integer(3);
        } else if(nomeSemana.equals(Agenda.OCORRENCIA.QUARTA.toString())) {
            return new Integer(4);
        } else if(nomeSemana.equals(Agenda.OCORRENCIA.ULTIMA.toString())) {
            return new Integer(5);
        }else {
            return new Integer(0);
        }
    }

    /**
     * Reads only the in-memory cache. This stays false until verificaExecucoesPassadas has cached
     * a non-empty list.
     */
    public boolean isExisteDataPassadaSemExecutar(Agenda agenda) {
        if(mapExecucoes.containsKey(agenda)) {
            ArrayList<PeriodosExecutados> execucoes = mapExecucoes.get(agenda);
            if(execucoes == null)
                return false;
            else
                return !execucoes.isEmpty();
        } else {
            return false;
        }
    }

    /**
     * Marca datas com Executadas de historico, e as remove do map de execucoes não feitas da
     * agenda pedida
     * @param agenda agenda alvada
     * @param listaDatas lista contendo todas as datas que foram executadas 
     */
    public void updateDatasPassadas(Agenda agenda, ArrayList<Date> listaDatas) {
        ArrayList<Timestamp> listaData = new ArrayList<Timestamp>();
        for(Date data:listaDatas)  {
            listaData.add(new Timestamp(data.getTime()));
        }
        this.daoExec.updateExecucoes(agenda, listaData);
        // The whole cached list of pending periods moves to the done map, whatever dates were
        // passed in. If the agenda had no cached entry, a null value is stored under its key.
        mapExecucoesFeitas.put(agenda, mapExecucoes.get(agenda));
        mapExecucoes.remove(agenda);
    }

    /**
     * Never returns null; an absent DAO result gives an empty list.
     */
    public ArrayList<Date> recuperaDatasPassadas(Agenda agenda, boolean isExecutadas) {
        ArrayList<PeriodosExecutados> listaP;
        ArrayList<Date> lista = new ArrayList<Date>();
        
        /**
         * Se nao for data executadas e houver datas no map
         */
        if(!isExecutadas && mapExecucoes.containsKey(agenda)) { 
            for(PeriodosExecutados periodosExecutados:mapExecucoes.get(agenda)){
                lista.add(periodosExecutados.getData());
            }
            return lista;
        }

        listaP =  this.daoExec.recuperaGapExecucoes(agenda, isExecutadas);
        if(listaP != null) {
            for(PeriodosExecutados periodosExecutados:listaP){
                lista.add(periodosExecutados.getData());
            }
            return lista;
        } else {
            return lista;
        }
    }

    /**
     * Metodo que gera datas, conforme datas de periodicidade e dias considerados.
     * @param agenda Agenda a qual sera gerada a lista de datas de historicas para conferencia
     */
    public void geraHistoricosConferencia(Agenda agenda) {
        Timestamp dataInicio = null;
        Timestamp dataFinal = null;
        // Only agendas marked as historic get generated dates.
        if(!agenda.isEh_historico())
            return;
        
        if (agenda.getUltimaExec() != null ) { // se for nulo eh a primeira exec da agenda. data 'inicio'
            GregorianCalendar gc = new GregorianCalendar();
            dataInicio =  new Timestamp(agenda.getUltimaExec().getTime()); 
            /**
             * Se a ultima data ja verificada na conferencia for diferente da ultima execucao
             * da agenda verifica se a data de conferencia eh uma data futura à de execucao.
             */
            if (agenda.getUltimaDataVerificadaExec() != null && 
                    !agenda.getUltimaDataVerificadaExec().equals(agenda.getUltimaExec())) {
                // Start from whichever is later, the last execution or the last verified date.
                // Example: last execution on the 10th and last verified on the 12th gives the
                // 12th, and the step below moves it to the 13th.
                dataInicio = 
					new Timestamp(agenda.getUltimaExec().before(agenda.getUltimaDataVerificadaExec()) ?
					 	agenda.getUltimaDataVerificadaExec().getTime() :  
							agenda.getUltimaExec().getTime()); 
            }
            gc.setTimeInMillis(dataInicio.getTime());
            /* Avança um dia para apos a ultima execucao */ 
            gc.add(Calendar.DAY_OF_MONTH, 1);
            dataInicio =  new Timestamp(gc.getTimeInMillis());
        } else {
            // First generation starts at the agenda's own start date.
            dataInicio = agenda.getInicio();
        }
        
        // Daily range runs from the start to the end of the start's month, cut at the termination
        // date. Example: start on 13 March with termination on 20 March gives 13 to 20. With
        // termination in April it gives 13 to 31.
        if(agenda.getPeriodicidade().equals(Agenda.PERIODICIDADE.DIA)) {
            GregorianCalendar gcDataInicio = new GregorianCalendar();
            GregorianCalendar gcHrInicio = new GregorianCalendar();
            gcDataInicio.setTimeInMillis(dataInicio.getTime());
            gcHrInicio.setTime(agenda.getHoraInicio());
            gcDataInicio.set(Calendar.HOUR_OF_DAY, gcHrInicio.get(Calendar.HOUR_OF_DAY));
            gcDataInicio.set(Calendar.MINUTE, gcHrInicio.get(Calendar.MINUTE));
            gcDataInicio.set(Calendar.SECOND,0);
            gcDataInicio.set(Calendar.MILLISECOND,0);

            GregorianCalendar gcUltimoDia = new GregorianCalendar();
            GregorianCalendar gcTermino = new GregorianCalendar();
            gcTermino.setTimeInMillis(agenda.getTermino().getTime());


            gcUltimoDia.set(Calendar.YEAR, gcDataInicio.get(Calendar.YEAR));
            gcUltimoDia.set(Calendar.MONTH, gcDataInicio.get(Calendar.MONTH));
            gcUltimoDia.set(Calendar.DAY_OF_MONTH, gcDataInicio.getActualMaximum(Calendar.DAY_OF_MONTH));
            gcUltimoDia.set(Calendar.HOUR_OF_DAY, gcDataInicio.get(Calendar.HOUR_OF_DAY));
            gcUltimoDia.set(Calendar.MINUTE, gcDataInicio.get(Calendar.MINUTE));
            gcUltimoDia.set(Calendar.SECOND, gcDataInicio.get(Calendar.SECOND));
            gcUltimoDia.set(Calendar.MILLISECOND, 0);
            
            gcTermino.set(Calendar.HOUR_OF_DAY, gcDataInicio.get(Calendar.HOUR_OF_DAY));
            gcTermino.set(Calendar.MINUTE, gcDataInicio.get(Calendar.MINUTE));
            gcTermino.set(Calendar.SECOND, gcDataInicio.get(Calendar.SECOND));
            gcTermino.set(Calendar.MILLISECOND, 0);

            dataFinal =  new Timestamp(gcUltimoDia.getTimeInMillis());
            if(gcUltimoDia.after(gcTermino)) {
                dataFinal = agenda.getTermino();
            }
            // When the start is already past the end, nothing is generated or written.
            if(dataInicio.after(dataFinal)) {
                /* Historico ja terminou, nao deve ocorrer nada */ 
                return;
            }
            this.geraNovaDataPorDia(agenda, dataInicio, dataFinal);
        } else if(agenda.getPeriodicidade().equals(Agenda.PERIODICIDADE.MES)) {
            ArrayList<Timestamp> listaDatas = this.getDiaHistoricoMensal(agenda, dataInicio);
            this.geraNovasDatasPorLista(agenda, listaDatas);
        } else if (agenda.getPeriodicidade().equals(Agenda.PERIODICIDADE.SEMANA)) {
            ArrayList<Timestamp> listaDatas = this.getDiaHistoricoSemanal(agenda, dataInicio);
            this.geraNovasDatasPorLista(agenda, listaDatas);
        }
    }

    /**
     * A date is valid when, after subtracting the latency, it matches no period already marked as
     * done and is strictly after the last verified date. With no verified date, any date not
     * marked done is valid.
     */
    public boolean isDataValida(Agenda agenda, Date data) {
        Date novaData = data;

        if(agenda.getLatencia()>0) {
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTime(novaData);
            // Latency is in seconds. Example: 10:00:30 with a latency of 30 is compared as
            // 10:00:00.
            gc.add(Calendar.SECOND, -1* agenda.getLatencia());
            novaData = gc.getTime();
        }
        if(mapExecucoesFeitas.containsKey(agenda)) {
            for(PeriodosExecutados periodo:mapExecucoesFeitas.get(agenda)) {
                if(periodo.getData().equals(novaData)) {
                    return false;
                }
            }
        }if(agenda.getUltimaDataVerificadaExec()!= null) {
            Timestamp dataValidada = new Timestamp(novaData.getTime());
            if(dataValidada.after(agenda.getUltimaDataVerificadaExec())) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Gera a data requisitada, e persiste no banco.
     * @param agenda agenda a ser modificada
     * @param dataInicio data inicial de geracao
     * @param dataFinal data final de geracao
     * @return se a operação foi realizada ou não
     */
    public static boolean geraNovaDataPorDia(Agenda agenda, Timestamp dataInicio, Timestamp dataFinal) {
        if (agenda.getUltimaExec() != null) { //existem datas anteriores...
            PeriodosExecutados ultimaData = daoExec.recuperaUltimaData(agenda); 
            // Same rule as the list variant: stored rows are replaced only when the newest stored
            // date is earlier than the new start.
            if(ultimaData != null && ultimaData.getData().before(dataInicio)) { //se ocorreu uma exec. em um periodo diferente por causa de alteração na configuração..
                daoExec.removeExecucoes(agenda);
            }
        }
        ArrayList<Timestamp> listaData = new ArrayList<Timestamp>();
        Timestamp currentDate = new Timestamp(dataInicio.getTime());
        GregorianCalendar gcDatas = new GregorianCalendar();
        GregorianCalendar gcTempo = new GregorianCalendar();
        GregorianCalendar gcFinal = new GregorianCalendar();
        gcFinal.setTime(new Date(dataFinal.getTime()));

        // With no start hour, the hour and minute come from the agenda's start date.
        if(agenda.getHoraInicio() != null ) {
            gcTempo.setTime(agenda.getHoraInicio());
        } else {
            gcTempo.setTime(new Date((agenda.getInicio()).getTime()));
        }

        gcDatas.setTimeInMillis(dataInicio.getTime());
        gcDatas.set(Calendar.HOUR_OF_DAY, gcTempo.get(Calendar.HOUR_OF_DAY));
        gcDatas.set(Calendar.MINUTE, gcTempo.get(Calendar.MINUTE));
        gcFinal.set(Calendar.HOUR_OF_DAY, gcDatas.get(Calendar.HOUR_OF_DAY));
        gcFinal.set(Calendar.MINUTE, gcDatas.get(Calendar.MINUTE));
        gcFinal.set(Calendar.SECOND, 0);
        gcFinal.set(Calendar.MILLISECOND, 0);


        while(!gcDatas.after(gcFinal)) {
            currentDate = new Timestamp(gcDatas.getTimeInMillis());
            listaData.add(currentDate);
            gcDatas.add(Calendar.DAY_OF_MONTH, 1);
        }
        daoExec.insereExecucoes(agenda, listaData);
        return true;
    }

    /**
     * @param agenda Agenda alvo para verificar
     * @return sempre null.
     */

    public Date ultimaExecucaoAgenda(Agenda agenda) {
        mapExecucoes.containsKey(agenda);
        return null;
    }


}
