/*
 * Runs as a background thread that, once a second, scans all live JVM threads for groups that
 * share the same name and start with "eventthread", ignoring case. Each group is sorted by id, and
 * every member except the one with the highest id is interrupted and stopped. Interrupting this
 * checker during its sleep ends its loop.
 */
package garnolor.controllers;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class DoubleEventThreadChecker extends Thread{

    public DoubleEventThreadChecker() {
        this.setName("doubleEventThreadChecker");
    }

    /**
     * Прерывает и останавливает поток
     * @param killingThread - убиваемый поток
     * */
    public boolean killThread(Thread killingThread){
        if(killingThread == null)return false;

        System.out.println("killing thread:"+killingThread.getId()+","+killingThread.getName());

        killingThread.interrupt();
        killingThread.stop();

        return true;
    }

    public void processDoubleThreads(List<Thread> threads){
        // Nulls are dropped and threads are ordered by ascending id, so the last element has the
        // highest id.
        List<Thread> collect = threads
                .stream()
                .filter(Objects::nonNull)
                .sorted((o1, o2) -> Long.compare(o1.getId(),o2.getId()))
                .collect(Collectors.toList());

        //убиваем всех кроме последнего
        collect.stream()
                .limit(collect.size()-1)
                .forEach(this::killThread);
    }

    private Set<Thread> getAllThreads(){
        return Thread.getAllStackTraces().keySet();
    }

    public Set<Thread> getAllLiveThreads(Set<Thread> threads){
        return threads.stream()
                .filter(t -> t.isAlive())
                .collect(Collectors.toSet());
    }
    /**
     * Ищем живые потоки EventThread с одинаковыми именами
     * */
    public void findDoubleThreads(){
        Set<Thread> allLiveThreads = getAllLiveThreads(getAllThreads());
        for(Thread th:allLiveThreads){
            // A thread handled earlier in this pass may already be dead, so it is skipped.
            if(!th.isAlive())continue;

            // Collects other threads with exactly the same name; the prefix test runs on the
            // lowercased name, so "EventThread-1" matches.
            List<Thread> collect = allLiveThreads.stream()
                    .filter(t -> t.getId() != th.getId())
                    .filter(t -> t.getName().equals(th.getName()))
                    .filter(t -> t.getName().toLowerCase().startsWith("eventthread"))
                    .collect(Collectors.toList());
            if(collect.size()>0){
                collect.add(th);
                processDoubleThreads(collect);
            }
        }
    }


    @Override
    public void run() {
        while(true){
            findDoubleThreads();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException interruptedException) {
                // An interrupt ends the checker rather than being ignored.
                return;
            }
        }
    }
}
