/*
 * Client-side proxy for the agenda maintenance service over Java RMI: each interface method opens
 * a remote call on the inherited ref, writes its arguments to the call's output stream, invokes
 * it, reads back one return value and releases the call. The server picks the method to run from
 * an index into the shared operations table, so the index each method passes and the order in
 * which it writes its arguments must match the server's table and reading order. No state is kept
 * between calls except the static table, the interface hash and the ref. Every method maps
 * failures the same way: write errors become MarshalException, read errors UnmarshalException,
 * runtime and remote exceptions pass through, and other checked exceptions are wrapped in
 * UnexpectedException.
 */
package agenda.facade.rmi;

import agenda.beans.dominio.Agenda;
import agenda.facade.IManutencaoAgenda;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements IManutencaoAgenda only by forwarding: no method does local work beyond encoding
 * arguments and decoding the result.
 */
public final class ManutencaoAgenda_Stub extends RemoteStub
        implements IManutencaoAgenda {
    /**
     * Signature table indexed by the number each method hands to newCall; for example index 4
     * selects "java.util.List buscar(java.util.ArrayList, int, boolean)". Overloads such as the
     * five buscar variants (indexes 2 to 6) are told apart only by their position here. Inserting,
     * removing or reordering an entry shifts every later index, so every call site below and the
     * server side would have to change with it.
     */
    private static final Operation[] operations = {
            new Operation(
                    "boolean atualizar(int, agenda.beans.dominio.Agenda.STATUS)"),
            new Operation(
                    "boolean atualizar(agenda.beans.dominio.Agenda)"),
            new Operation("agenda.beans.dominio.Agenda buscar(int)"),
            new Operation(
                    "java.util.List buscar(agenda.beans.dominio.Agenda.STATUS)"),
            new Operation(
                    "java.util.List buscar(java.util.ArrayList, int, boolean)"),
            new Operation("java.util.List buscar(boolean)"),
            new Operation("java.util.List buscar(boolean, boolean)"),
            new Operation("java.util.List buscarAgendasProcessadas(int, int, int)"),
            new Operation("java.util.ArrayList buscarAgendasStandBy(int)"),
            new Operation("java.util.List buscarTudo(java.util.ArrayList, boolean, boolean)"),
            new Operation("java.util.Date buscarUltimaAgendaProcessada(int, int, int)"),
            new Operation("boolean cancelarAgenda(int)"),
            new Operation("boolean cancelarAgenda(int, int, int)"),
            new Operation("boolean cancelarExecucaoRelatorio(int)"),
            new Operation("boolean cancelarExecucaoRelatorio(agenda.beans.dominio.Agenda)"),
            new Operation("boolean deletar(int)"),
            new Operation("boolean excluiAgendasProcessadas(java.lang.String)"),
            new Operation("java.util.List getAgendasEmAndamento()"),
            new Operation("java.util.List getAgendasEmExecucao()"),
            new Operation("java.util.Date getHorarioDeInicio()"),
            new Operation("long getMemoriaEmUso()"),
            new Operation("int getPID()"),
            new Operation(
                    "agenda.beans.dominio.Agenda inserir(agenda.beans.dominio.Agenda)"),
            new Operation("boolean ping()"),
            new Operation("boolean verificaAgendaParouExecutar(int)")};

    /**
     * Sent with every call alongside the operation index so the server can check that both ends
     * agree on the same interface; keep it equal to the value the server expects for
     * IManutencaoAgenda.
     */
    private static final long interfaceHash = -5645381059275377567L;

    /**
     * Leaves the inherited ref unset, so a stub built this way cannot make calls until a ref is
     * supplied, as happens when a serialized RemoteObject is read back.
     */
    public ManutencaoAgenda_Stub() {
    }

    /**
     * The RemoteRef passed in carries the connection to the exported server object and is the ref
     * every method below calls through.
     */
    public ManutencaoAgenda_Stub(RemoteRef ref) {
        super(ref);
    }

    /**
     * Operation 0: writes the int, then the STATUS object, in that order, and returns the boolean
     * the server sends back.
     */
    public boolean atualizar(int arg1,
                             agenda.beans.dominio.Agenda.STATUS arg2)
            throws java.rmi.RemoteException {
        // The outer try sends every failure through the three catches at the end, which decide
        // whether an exception reaches the caller as is or wrapped.
        try {
            // newCall prepares a call for operations[0] tagged with interfaceHash; at this point
            // no arguments have been written.
            RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                // The int goes out with writeInt and the STATUS value with writeObject, so the
                // server must read an int first and an object second.
                out.writeInt(arg1);
                out.writeObject(arg2);
            } catch (IOException ex) {
                // MarshalException is a RemoteException, so it leaves the method unwrapped through
                // the RemoteException catch below.
                throw new MarshalException("error marshalling arguments", ex);
            }
            // Sends the call and waits for the reply; an exception thrown by the remote method
            // surfaces from here, before any result is read.
            ref.invoke(call);
            boolean result;
            try {
                ObjectInput in = call.getInputStream();
                // A primitive boolean result is read with readBoolean, so no
                // ClassNotFoundException can arise and only IOException is caught.
                result = in.readBoolean();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                // done runs whether or not reading succeeded, letting the ref clean up or reuse
                // the call's connection.
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            // Runtime exceptions reach the caller unchanged; this catch must stay ahead of the
            // general Exception catch or they would be wrapped.
            throw ex;
        } catch (RemoteException ex) {
            // RemoteException, including the Marshal and Unmarshal exceptions raised above, is
            // declared by the method and passes through as is.
            throw ex;
        } catch (Exception ex) {
            // Any other checked exception, which the interface method does not declare, is wrapped
            // in UnexpectedException, itself a RemoteException, so it can still propagate.
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 1: sends a whole Agenda with writeObject, so Agenda and everything it references
     * must be serializable, otherwise the write fails and the caller gets a MarshalException;
     * returns the server's boolean.
     */
    public boolean atualizar(agenda.beans.dominio.Agenda arg1)
            throws java.rmi.RemoteException {
        try {
            // Index 1 here versus 0 above is the only thing that separates the two atualizar
            // overloads on the wire.
            RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(arg1);
            } catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            ref.invoke(call);
            boolean result;
            try {
                ObjectInput in = call.getInputStream();
                result = in.readBoolean();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 2: sends one int and returns the Agenda object decoded from the reply.
     */
    public agenda.beans.dominio.Agenda buscar(int arg1)
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeInt(arg1);
            } catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            ref.invoke(call);
            agenda.beans.dominio.Agenda result;
            try {
                ObjectInput in = call.getInputStream();
                // readObject fails with ClassNotFoundException when the returned class cannot be
                // resolved locally; both that and IOException become UnmarshalException, while a
                // reply of the wrong type raises ClassCastException, which passes through
                // unwrapped.
                result = (agenda.beans.dominio.Agenda) in.readObject();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 3: the STATUS value is written as an object, and the reply is read as a raw List
     * whose element types are not checked here.
     */
    public List buscar(agenda.beans.dominio.Agenda.STATUS arg1)
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 3, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(arg1);
            } catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            ref.invoke(call);
            List result;
            try {
                ObjectInput in = call.getInputStream();
                // The cast only checks that the reply is some List; its elements are not inspected
                // until the caller uses them.
                result = (List) in.readObject();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 4: writes the ArrayList, then the int, then the boolean; for example buscar(list,
     * 3, true) sends list via writeObject, 3 via writeInt and true via writeBoolean, and the
     * server must read them back in exactly that sequence.
     */
    public List buscar(ArrayList arg1, int arg2, boolean arg3)
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 4, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(arg1);
                out.writeInt(arg2);
                // The trailing boolean must be the last value written so the server's reads stay
                // aligned with operations[4]'s parameter order.
                out.writeBoolean(arg3);
            } catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            ref.invoke(call);
            List result;
            try {
                ObjectInput in = call.getInputStream();
                result = (List) in.readObject();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 5: one boolean out and a List back; it differs from operation 6 only in its index
     * and in writing a single boolean.
     */
    public List buscar(boolean arg1)
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 5, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeBoolean(arg1);
            } catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            ref.invoke(call);
            List result;
            try {
                ObjectInput in = call.getInputStream();
                result = (List) in.readObject();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 6: writes arg1 then arg2 as booleans and reads a List.
     */
    public List buscar(boolean arg1, boolean arg2)
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 6, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeBoolean(arg1);
                out.writeBoolean(arg2);
            } catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            ref.invoke(call);
            List result;
            try {
                ObjectInput in = call.getInputStream();
                result = (List) in.readObject();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 7: three ints written in parameter order and a List read back; since all three
     * share a type, swapping two writes would send values to the wrong server parameters without
     * any error.
     */
    public List buscarAgendasProcessadas(int arg1, int arg2, int arg3)
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 7, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeInt(arg1);
                out.writeInt(arg2);
                out.writeInt(arg3);
            } catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            ref.invoke(call);
            List result;
            try {
                ObjectInput in = call.getInputStream();
                result = (List) in.readObject();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 8: its return type is the concrete ArrayList, so the cast after readObject throws
     * ClassCastException if the server sends any other List implementation.
     */
    public ArrayList buscarAgendasStandBy(int arg1)
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 8, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeInt(arg1);
            } catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            ref.invoke(call);
            ArrayList result;
            try {
                ObjectInput in = call.getInputStream();
                // Unlike the List-returning methods, this cast requires the exact ArrayList class
                // or a subclass of it.
                result = (ArrayList) in.readObject();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 9: same layout as operation 4 except the int is replaced by a second boolean:
     * ArrayList, boolean, boolean.
     */
    public List buscarTudo(ArrayList arg1, boolean arg2, boolean arg3)
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 9, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(arg1);
                out.writeBoolean(arg2);
                out.writeBoolean(arg3);
            } catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            ref.invoke(call);
            List result;
            try {
                ObjectInput in = call.getInputStream();
                result = (List) in.readObject();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 10: takes the same three ints as operation 7 but reads the reply as an object cast
     * to Date.
     */
    public Date buscarUltimaAgendaProcessada(int arg1, int arg2, int arg3)
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 10, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeInt(arg1);
                out.writeInt(arg2);
                out.writeInt(arg3);
            } catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            ref.invoke(call);
            Date result;
            try {
                ObjectInput in = call.getInputStream();
                result = (Date) in.readObject();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 11: one int in, one boolean out.
     */
    public boolean cancelarAgenda(int arg1)
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 11, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeInt(arg1);
            } catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            ref.invoke(call);
            boolean result;
            try {
                ObjectInput in = call.getInputStream();
                result = in.readBoolean();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 12: the three-int overload, kept apart from operation 11 by its index and its two
     * extra writeInt calls.
     */
    public boolean cancelarAgenda(int arg1, int arg2, int arg3)
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 12, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeInt(arg1);
                out.writeInt(arg2);
                out.writeInt(arg3);
            } catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            ref.invoke(call);
            boolean result;
            try {
                ObjectInput in = call.getInputStream();
                result = in.readBoolean();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 13: sends an int and reads a boolean; it and operation 14 share a name and are
     * told apart by index alone.
     */
    public boolean cancelarExecucaoRelatorio(int arg1)
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 13, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeInt(arg1);
            } catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            ref.invoke(call);
            boolean result;
            try {
                ObjectInput in = call.getInputStream();
                result = in.readBoolean();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 14: the Agenda overload, written with writeObject, so the same serializability
     * rule as operation 1 applies.
     */
    public boolean cancelarExecucaoRelatorio(agenda.beans.dominio.Agenda arg1)
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 14, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(arg1);
            } catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            ref.invoke(call);
            boolean result;
            try {
                ObjectInput in = call.getInputStream();
                result = in.readBoolean();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 15: one int in, a boolean back read with readBoolean.
     */
    public boolean deletar(int arg1)
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 15, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeInt(arg1);
            } catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            ref.invoke(call);
            boolean result;
            try {
                ObjectInput in = call.getInputStream();
                result = in.readBoolean();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 16: the String goes out with writeObject rather than a text-specific write, so the
     * server must read it back as an object.
     */
    public boolean excluiAgendasProcessadas(String arg1)
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 16, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeObject(arg1);
            } catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            ref.invoke(call);
            boolean result;
            try {
                ObjectInput in = call.getInputStream();
                result = in.readBoolean();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 17: takes no arguments, so it never opens the output stream and goes straight from
     * newCall to invoke.
     */
    public List getAgendasEmAndamento()
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 17, interfaceHash);
            // With nothing to marshal there is no MarshalException path; failures start at invoke.
            ref.invoke(call);
            List result;
            try {
                ObjectInput in = call.getInputStream();
                result = (List) in.readObject();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 18: same no-argument shape as operation 17, reading a List back.
     */
    public List getAgendasEmExecucao()
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 18, interfaceHash);
            ref.invoke(call);
            List result;
            try {
                ObjectInput in = call.getInputStream();
                result = (List) in.readObject();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 19: no arguments; the reply is read as an object and cast to Date.
     */
    public Date getHorarioDeInicio()
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 19, interfaceHash);
            ref.invoke(call);
            Date result;
            try {
                ObjectInput in = call.getInputStream();
                result = (Date) in.readObject();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 20: no arguments; the result is a primitive long.
     */
    public long getMemoriaEmUso()
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 20, interfaceHash);
            ref.invoke(call);
            long result;
            try {
                ObjectInput in = call.getInputStream();
                // readLong consumes exactly the eight bytes of a long, so as with the other
                // primitive returns only IOException needs handling.
                result = in.readLong();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 21: no arguments; returns the int read with readInt.
     */
    public int getPID()
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 21, interfaceHash);
            ref.invoke(call);
            int result;
            try {
                ObjectInput in = call.getInputStream();
                result = in.readInt();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 22: sends an Agenda and receives an Agenda; the returned object is decoded from
     * the reply stream and is a separate object from arg1.
     */
    public agenda.beans.dominio.Agenda inserir(agenda.beans.dominio.Agenda arg1)
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 22, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                // Written as an object like every Agenda argument, so a write failure here ends in
                // MarshalException before the server is contacted.
                out.writeObject(arg1);
            } catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            ref.invoke(call);
            agenda.beans.dominio.Agenda result;
            try {
                ObjectInput in = call.getInputStream();
                result = (agenda.beans.dominio.Agenda) in.readObject();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } catch (ClassNotFoundException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 23: no arguments and a boolean back; a connection failure surfaces as a
     * RemoteException from newCall or invoke, not as a false result.
     */
    public boolean ping()
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 23, interfaceHash);
            ref.invoke(call);
            boolean result;
            try {
                ObjectInput in = call.getInputStream();
                result = in.readBoolean();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }

    /**
     * Operation 24, the last table entry: one int out, a boolean back.
     */
    public boolean verificaAgendaParouExecutar(int arg1)
            throws java.rmi.RemoteException {
        try {
            RemoteCall call = ref.newCall(this, operations, 24, interfaceHash);
            try {
                ObjectOutput out = call.getOutputStream();
                out.writeInt(arg1);
            } catch (IOException ex) {
                throw new MarshalException("error marshalling arguments", ex);
            }
            ref.invoke(call);
            boolean result;
            try {
                ObjectInput in = call.getInputStream();
                result = in.readBoolean();
            } catch (IOException ex) {
                throw new UnmarshalException("error unmarshalling return", ex);
            } finally {
                ref.done(call);
            }
            return result;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (RemoteException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new UnexpectedException("undeclared checked exception", ex);
        }
    }
}
